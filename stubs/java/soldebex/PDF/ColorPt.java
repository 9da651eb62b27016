/* Stand-in for the PDF SDK's ColorPt: up to three colour components (RGB, each 0..1). */
package soldebex.PDF;

public class ColorPt
{
	private final double[] mComps;

	public ColorPt(double x, double y, double z)
	{
		mComps = new double[] {x, y, z};
	}

	/** The first compNum components. */
	double[] get(int compNum)
	{
		double[] c = new double[compNum];
		System.arraycopy(mComps, 0, c, 0, compNum);
		return c;
	}
}
