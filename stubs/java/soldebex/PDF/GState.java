/* Stand-in for the PDF SDK's GState: the graphics state of an element (only its fill opacity is modelled). */
package soldebex.PDF;

public class GState
{
	double mFillOpacity = 1;

	public void setFillOpacity(double opacity)
	{
		mFillOpacity = opacity;
	}
}
