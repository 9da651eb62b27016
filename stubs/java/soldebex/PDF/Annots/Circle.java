/* Stand-in for the PDF SDK's Circle annotation: an ellipse inscribed in its rect, filled with its interior colour and outlined in its colour. */
package soldebex.PDF.Annots;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class Circle extends Markup
{
	private Circle(Obj obj)
	{
		super(obj);
	}

	public static Circle create(PDFDoc doc, Rect rect)
	{
		return new Circle(create("Circle", rect));
	}
}
