/* Stand-in for the PDF SDK's markup annotations (base of Square, Circle, RubberStamp): interior colour and opacity. */
package soldebex.PDF.Annots;

import soldebex.PDF.Annot;
import soldebex.PDF.ColorPt;
import soldebex.SDF.Obj;

public class Markup extends Annot
{
	protected Markup(Obj obj)
	{
		super(obj);
	}

	public void setInteriorColor(ColorPt color, int compNum)
	{
		mObj.put("IC", colour(color, compNum));
	}

	/** 0 (transparent) to 1 (opaque). */
	public void setOpacity(double opacity)
	{
		mObj.put("CA", new Obj(new double[] {opacity}));
	}
}
