/* Stand-in for the PDF SDK's Annot: an annotation whose entries (Subtype, Rect, C, IC, CA, BS, A, AP) live in its
 * SDF dictionary, so every Annot made over the same dictionary (e.g. new Link(annot)) sees the same annotation. */
package soldebex.PDF;

import soldebex.SDF.Obj;

public class Annot
{
	public static final int e_Link = 1;
	protected static final int e_Square = 4, e_Circle = 5, e_Stamp = 12;

	protected final Obj mObj;

	protected Annot(Obj obj)
	{
		mObj = obj;
	}

	protected Annot(Annot annot)
	{
		this(annot.mObj);
	}

	/** A new annotation dictionary of the given subtype over rect. */
	protected static Obj create(String subtype, Rect rect)
	{
		Obj o = new Obj();
		o.putName("Subtype", subtype);
		o.putRect("Rect", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
		return o;
	}

	protected static Obj colour(ColorPt color, int compNum)
	{
		return new Obj(color.get(compNum));
	}

	public boolean isValid()
	{
		return mObj != null;
	}

	public int getType()
	{
		String s = mObj.findObj("Subtype").getAsPDFText();
		// Any other subtype reads as e_Stamp here, unlike the SDK, which has a type for each
		// subtype.
		return s.equals("Link") ? e_Link : s.equals("Square") ? e_Square : s.equals("Circle") ? e_Circle : e_Stamp;
	}

	public Rect getRect()
	{
		double[] r = mObj.findObj("Rect").getNumbers();
		return new Rect(r[0], r[1], r[2], r[3]);
	}

	/** The border (or, for shapes, outline) colour. */
	public void setColor(ColorPt color, int compNum)
	{
		mObj.put("C", colour(color, compNum));
	}

	/** Width 1 unless set (the PDF default). */
	public BorderStyle getBorderStyle()
	{
		Obj bs = mObj.findObj("BS");
		return new BorderStyle(bs == null ? 1 : bs.getNumbers()[0]);
	}

	public void setBorderStyle(BorderStyle bs)
	{
		mObj.put("BS", new Obj(new double[] {bs.mWidth}));
	}

	/** A form XObject (with its BBox) drawn scaled into the annotation's rect. */
	public void setAppearance(Obj form)
	{
		mObj.put("AP", form);
	}

	public static class BorderStyle
	{
		double mWidth;

		BorderStyle(double width)
		{
			mWidth = width;
		}

		public void setWidth(double width)
		{
			mWidth = width;
		}
	}
}
