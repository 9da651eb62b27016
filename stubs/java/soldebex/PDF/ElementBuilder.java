/* Stand-in for the PDF SDK's ElementBuilder: makes image elements. */
package soldebex.PDF;

import soldebex.Common.Matrix2D;

public class ElementBuilder
{
	/** The image fills the rectangle x, y, width, height in page space. */
	public Element createImage(Image image, double x, double y, double width, double height)
	{
		return createImage(image, new Matrix2D(width, 0, 0, height, x, y));
	}

	public Element createImage(Image image, Matrix2D matrix)
	{
		return new Element(image, matrix);
	}

	/** The builder holds nothing, so there is nothing to release. */
	public void destroy()
	{
	}
}
