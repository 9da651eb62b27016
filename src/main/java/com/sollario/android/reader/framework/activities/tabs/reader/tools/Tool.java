package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Rect;

/**
 * Base of the reader's tools. The view sends its events to the current tool and, after each one,
 * switches to getNextToolMode() through the tool manager when it differs from getMode().
 * Subclasses set mNextToolMode; the selected annotation travels from tool to tool.
 */
public abstract class Tool implements PDFViewCtrl.Tool
{
	protected PDFViewCtrl mPDFView;
	/**
	 * Starts equal to getMode(), meaning the view stays with this tool until a subclass changes
	 * it.
	 */
	protected int mNextToolMode;
	protected Annot mAnnot;
	/** The selected annotation's rectangle in page coordinates (of page mAnnotPageNum). */
	protected RectF mAnnotBBox;
	protected int mAnnotPageNum;
	protected boolean mShowPageNum;
	protected boolean mJustSwitchedFromAnotherTool = false;

	public Tool(PDFViewCtrl ctrl)
	{
		mPDFView = ctrl;
		// getMode() runs inside the base constructor, before any subclass field is set, so it must
		// not depend on those fields.
		mNextToolMode = getMode();
	}

	public abstract int getMode();

	public int getNextToolMode()
	{
		return mNextToolMode;
	}

	public void onCreate()
	{
	}

	/** Called when the manager replaces this tool; redraws so its highlight goes. */
	public void onClose()
	{
		mPDFView.invalidate();
	}

	public void setJustCreatedFromAnotherTool()
	{
		mJustSwitchedFromAnotherTool = true;
	}

	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	public void onPostSingleTapConfirmed()
	{
	}

	public boolean onLongPress(MotionEvent e)
	{
		return false;
	}

	public boolean onUp(MotionEvent e, int priorEventMode)
	{
		return false;
	}

	public void onDraw(Canvas canvas, Matrix tfm)
	{
	}

	public void onDocumentDownloadEvent(int itemStatus, int mainStatus, int errorStatus, int progress, String path)
	{
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
	}

	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
	}

	/** Takes mAnnot's rectangle (page coordinates) as the selection box. */
	protected void buildAnnotBBox()
	{
		// Cleared first, so a null annotation or a failing getRect never leaves the previous box
		// behind.
		mAnnotBBox = null;
		if (mAnnot == null)
			return;
		try {
			Rect r = mAnnot.getRect();
			// The corners are ordered with min and max, so left <= right and top <= bottom however
			// the rectangle is stored. For example, x1 = 50 and x2 = 10 give left 10 and right 50.
			// In page space, "top" holds the lower y.
			mAnnotBBox = new RectF((float)Math.min(r.getX1(), r.getX2()), (float)Math.min(r.getY1(), r.getY2()),
					(float)Math.max(r.getX1(), r.getX2()), (float)Math.max(r.getY1(), r.getY2()));
		} catch (Exception e) {
		}
	}

	/** Whether the client point (x, y) lies in the selected annotation's box on page mAnnotPageNum. */
	protected boolean isInsideAnnot(double x, double y)
	{
		if (mAnnot == null || mAnnotBBox == null)
			return false;
		// Both corners are converted and then ordered again, because client y grows downward and
		// the conversion can swap which corner is on top.
		double[] p1 = mPDFView.convPagePtToClientPt(mAnnotBBox.left, mAnnotBBox.top, mAnnotPageNum);
		double[] p2 = mPDFView.convPagePtToClientPt(mAnnotBBox.right, mAnnotBBox.bottom, mAnnotPageNum);
		// Points on the edge count as inside.
		return x >= Math.min(p1[0], p2[0]) && x <= Math.max(p1[0], p2[0])
				&& y >= Math.min(p1[1], p2[1]) && y <= Math.max(p1[1], p2[1]);
	}
}
