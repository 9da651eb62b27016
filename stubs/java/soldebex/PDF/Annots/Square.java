/* Stand-in for the PDF SDK's Square annotation: a rectangle, filled with its interior colour and outlined in its colour. */
package soldebex.PDF.Annots;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class Square extends Markup
{
	private Square(Obj obj)
	{
		super(obj);
	}

	public static Square create(PDFDoc doc, Rect rect)
	{
		return new Square(create("Square", rect));
	}
}
