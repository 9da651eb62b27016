/* Stand-in for the PDF SDK's RubberStamp annotation: shows its appearance (e.g. an image form) in its rect. */
package soldebex.PDF.Annots;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class RubberStamp extends Markup
{
	private RubberStamp(Obj obj)
	{
		super(obj);
	}

	public static RubberStamp create(PDFDoc doc, Rect rect)
	{
		return new RubberStamp(create("Stamp", rect));
	}
}
