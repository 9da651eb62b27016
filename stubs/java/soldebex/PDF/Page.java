/* Stand-in for the PDF SDK's Page: a page of a PDFDoc with its MediaBox, content (written elements) and annotations. */
package soldebex.PDF;

import java.util.ArrayList;

import soldebex.SDF.Obj;

public class Page
{
	final PDFDoc mDoc;
	final double[] mBox;
	final Obj mContent = new Obj();
	final ArrayList<Annot> mAnnots = new ArrayList<Annot>();

	Page(PDFDoc doc, double[] mediaBox)
	{
		mDoc = doc;
		mBox = mediaBox;
	}

	public double getPageWidth()
	{
		return Math.abs(mBox[2] - mBox[0]);
	}

	public double getPageHeight()
	{
		return Math.abs(mBox[3] - mBox[1]);
	}

	/** Adds the annotation on top of the others; waits for the document lock (the view reads the list under it). */
	public void annotPushBack(Annot annot) throws InterruptedException
	{
		mDoc.mLock.lockInterruptibly();
		try {
			mAnnots.add(annot);
		} finally {
			mDoc.mLock.unlock();
		}
	}
}
