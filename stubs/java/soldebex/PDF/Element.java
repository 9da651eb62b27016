/* Stand-in for the PDF SDK's Element: a content element; only image elements exist here, placed by a matrix that
 * maps the image's unit square into page (or form) space. */
package soldebex.PDF;

import soldebex.Common.Matrix2D;

public class Element
{
	final Image mImage;
	final Matrix2D mMatrix;
	private final GState mGState = new GState();

	Element(Image image, Matrix2D matrix)
	{
		mImage = image;
		mMatrix = matrix;
	}

	/** The bounding box of the transformed unit square. */
	public Rect getBBox()
	{
		Matrix2D m = mMatrix;
		double[] xs = {m.h, m.h + m.a, m.h + m.c, m.h + m.a + m.c};
		double[] ys = {m.v, m.v + m.b, m.v + m.d, m.v + m.b + m.d};
		double x1 = xs[0], y1 = ys[0], x2 = xs[0], y2 = ys[0];
		for (int i = 1; i < 4; i++) {
			x1 = Math.min(x1, xs[i]); x2 = Math.max(x2, xs[i]);
			y1 = Math.min(y1, ys[i]); y2 = Math.max(y2, ys[i]);
		}
		return new Rect(x1, y1, x2, y2);
	}

	public GState getGState()
	{
		return mGState;
	}
}
