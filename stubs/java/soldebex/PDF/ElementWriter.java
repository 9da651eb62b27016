/* Stand-in for the PDF SDK's ElementWriter: appends elements to a page's content, or to a new form XObject
 * (begin on a document) that end() returns. */
package soldebex.PDF;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class ElementWriter
{
	private PDFDoc mDoc;
	private Obj mTarget;

	public void begin(Page page)
	{
		mDoc = page.mDoc;
		mTarget = page.mContent;
	}

	public void begin(PDFDoc doc)
	{
		mDoc = doc;
		mTarget = new Obj();
	}

	public void writeElement(Element element) throws PDFNetException
	{
		if (mTarget == null) throw new PDFNetException("ElementWriter: writeElement before begin");
		mDoc.mLock.lock();
		try {
			mTarget.getElements().add(element);
		} finally {
			mDoc.mLock.unlock();
		}
	}

	/** Returns the written stream: the page's content or the new form. */
	public Obj end() throws PDFNetException
	{
		if (mTarget == null) throw new PDFNetException("ElementWriter: end before begin");
		Obj written = mTarget;
		destroy();
		return written;
	}

	public void destroy()
	{
		mDoc = null;
		mTarget = null;
	}
}
