/* Stand-in for the PDF SDK's Link annotation: a rect that runs its action (A) when tapped in the view. */
package soldebex.PDF.Annots;

import soldebex.PDF.Action;
import soldebex.PDF.Annot;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Point;
import soldebex.PDF.QuadPoint;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class Link extends Annot
{
	/** The same annotation seen as a link. */
	public Link(Annot annot)
	{
		super(annot);
	}

	private Link(Obj obj)
	{
		super(obj);
	}

	public static Link create(PDFDoc doc, Rect rect, Action action)
	{
		Obj o = create("Link", rect);
		o.put("A", action.getSDFObj());
		return new Link(o);
	}

	/** null when the link has no action. */
	public Action getAction()
	{
		Obj a = mObj.findObj("A");
		return a == null ? null : new Action(a);
	}

	/** Links made here carry no QuadPoints, so (as PDF specifies) their rect is their one active area. */
	public int getQuadPointCount()
	{
		return 1;
	}

	public QuadPoint getQuadPoint(int index)
	{
		Rect r = getRect();
		return new QuadPoint(new Point(r.getX1(), r.getY1()), new Point(r.getX2(), r.getY1()),
				new Point(r.getX2(), r.getY2()), new Point(r.getX1(), r.getY2()));
	}
}
