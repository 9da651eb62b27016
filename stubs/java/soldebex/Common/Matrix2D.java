/* Stand-in for the PDF SDK's Matrix2D: an affine transform [a b c d h v] (x' = a*x + c*y + h, y' = b*x + d*y + v). */
package soldebex.Common;

public class Matrix2D
{
	public final double a, b, c, d, h, v;

	public Matrix2D()
	{
		this(1, 0, 0, 1, 0, 0);
	}

	public Matrix2D(double a, double b, double c, double d, double h, double v)
	{
		this.a = a; this.b = b; this.c = c; this.d = d; this.h = h; this.v = v;
	}
}
