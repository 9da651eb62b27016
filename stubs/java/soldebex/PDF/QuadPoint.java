/* Stand-in for the PDF SDK's QuadPoint: the four corners of a quadrilateral in page space. */
package soldebex.PDF;

public class QuadPoint
{
	public Point p1, p2, p3, p4;

	public QuadPoint(Point p1, Point p2, Point p3, Point p4)
	{
		this.p1 = p1; this.p2 = p2; this.p3 = p3; this.p4 = p4;
	}
}
