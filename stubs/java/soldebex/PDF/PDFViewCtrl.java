/* Stand-in for the PDF SDK's PDFViewCtrl: a View that shows the current page of a PDFDoc fitted and centred (white
 * page, written images, annotation shapes and appearances; no PDF content rendering), converts page points to view
 * points and back, finds the annotation under a point, slides pages by fling, and passes taps/touches to the current
 * tool, switching tools through the ToolManager whenever a tool's next mode differs from its mode. */
package soldebex.PDF;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import soldebex.SDF.Obj;

public class PDFViewCtrl extends View
{
	/** A tool handles the view's touch events; after each event the view switches to its next mode. */
	public interface Tool
	{
		int getMode();
		int getNextToolMode();
		boolean onSingleTapConfirmed(MotionEvent e);
		void onPostSingleTapConfirmed();
		boolean onLongPress(MotionEvent e);
		boolean onUp(MotionEvent e, int priorEventMode);
		void onDraw(Canvas canvas, Matrix tfm);
		void onConfigurationChanged(Configuration newConfig);
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public interface ToolManager
	{
		Tool createDefaultTool(PDFViewCtrl ctrl);
		Tool createTool(int mode, PDFViewCtrl ctrl, Tool current);
	}

	public interface PageChangeListener
	{
		void onPageChange(int oldPage, int curPage);
	}

	/** What the touch gesture was, passed to Tool.onUp. */
	public static final int e_other_event = 0, e_long_press_event = 1, e_page_slide_event = 2;

	/** Helper of the view's dialog (see PDFViewCtrl$a$2). */
	static final class a
	{
		final PDFViewCtrl pdfViewCtrl;

		a(PDFViewCtrl ctrl)
		{
			pdfViewCtrl = ctrl;
		}
	}

	AlertDialog dialog;

	private PDFDoc mDoc;
	private int mPage = 1;
	private ToolManager mToolManager;
	private Tool mTool;
	private PageChangeListener mPageListener;
	private boolean mPageSliding;
	private int mPriorEvent = e_other_event;
	private final GestureDetector mGestures;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PDFViewCtrl(Context context)
	{
		this(context, null);
	}

	public PDFViewCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTool == null) return false;
				if (!mTool.onSingleTapConfirmed(e) && switchTool()) mTool.onSingleTapConfirmed(e);
				mTool.onPostSingleTapConfirmed();
				switchTool();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mPriorEvent = e_long_press_event;
				if (mTool == null) return;
				if (!mTool.onLongPress(e) && switchTool()) mTool.onLongPress(e);
				switchTool();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (!mPageSliding || Math.abs(vx) <= Math.abs(vy)) return false;
				mPriorEvent = e_page_slide_event;
				return setCurrentPage(mPage + (vx < 0 ? 1 : -1));
			}
		});
	}

	public void setDoc(PDFDoc doc)
	{
		mDoc = doc;
		mPage = 1;
		invalidate();
	}

	public PDFDoc getDoc()
	{
		return mDoc;
	}

	private int getPageCount()
	{
		return mDoc == null ? 0 : mDoc.getPageCount();
	}

	public int getCurrentPage()
	{
		return mPage;
	}

	/** False (page unchanged) when there is no such page. */
	public boolean setCurrentPage(int pageNum)
	{
		if (pageNum < 1 || pageNum > getPageCount()) return false;
		int old = mPage;
		mPage = pageNum;
		invalidate();
		if (old != pageNum && mPageListener != null) mPageListener.onPageChange(old, pageNum);
		return true;
	}

	public void setPageChangeListener(PageChangeListener listener)
	{
		mPageListener = listener;
	}

	public void setToolManager(ToolManager toolManager)
	{
		mToolManager = toolManager;
		mTool = toolManager.createDefaultTool(this);
	}

	public void setBuiltInPageSlidingEnabled(boolean enabled)
	{
		mPageSliding = enabled;
	}

	/** cancelThreads: this view draws on the UI thread only, so there are no render threads to stop. */
	public void docLock(boolean cancelThreads)
	{
		if (mDoc != null) mDoc.mLock.lock();
	}

	public void docUnlock()
	{
		if (mDoc != null && mDoc.mLock.isHeldByCurrentThread()) mDoc.mLock.unlock();
	}

	/** Redraw after the document changed; callable from any thread. */
	public void update()
	{
		postInvalidate();
	}

	/** Pages keep their size here, so a content change only needs a redraw; callable from any thread. */
	public void updatePageLayout()
	{
		postInvalidate();
	}

	/** No text search runs in this view, so there is nothing to cancel. */
	public void cancelFindText()
	{
	}

	/** Opens a URI action's URI in a viewer activity; other kinds are not modelled. */
	public void executeAction(Action action)
	{
		if (action.getType() == Action.e_URI)
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getSDFObj().findObj("URI").getAsPDFText())));
	}

	/** The page shown fitted and centred: page space (y up) to view space (y down). */
	private Matrix pageMatrix(int pageNum)
	{
		Page p = mDoc.mPages.get(pageNum - 1);
		double pw = p.getPageWidth(), ph = p.getPageHeight();
		double s = Math.min(getWidth() / pw, getHeight() / ph);
		double ox = (getWidth() - pw * s) / 2 - Math.min(p.mBox[0], p.mBox[2]) * s;
		double oy = (getHeight() - ph * s) / 2 + Math.max(p.mBox[1], p.mBox[3]) * s;
		Matrix m = new Matrix();
		m.setValues(new float[] {(float)s, 0, (float)ox, 0, (float)-s, (float)oy, 0, 0, 1});
		return m;
	}

	/** View coordinates (without scroll) of page point x, y. */
	public double[] convPagePtToClientPt(double x, double y, int pageNum)
	{
		float[] pt = {(float)x, (float)y};
		pageMatrix(pageNum).mapPoints(pt);
		return new double[] {pt[0], pt[1]};
	}

	private double[] convClientPtToPagePt(double x, double y, int pageNum)
	{
		Matrix inverse = new Matrix();
		pageMatrix(pageNum).invert(inverse);
		float[] pt = {(float)x, (float)y};
		inverse.mapPoints(pt);
		return new double[] {pt[0], pt[1]};
	}

	/** The current page if the view point lies on it, else -1. */
	public int getPageNumberFromClientPt(double x, double y)
	{
		if (getPageCount() == 0) return -1;
		double[] pt = convClientPtToPagePt(x, y, mPage);
		double[] b = mDoc.mPages.get(mPage - 1).mBox;
		return new Rect(b[0], b[1], b[2], b[3]).contains(pt[0], pt[1]) ? mPage : -1;
	}

	/** The topmost annotation of the current page under view point x, y, or null. */
	public Annot getAnnotationAt(int x, int y)
	{
		if (getPageNumberFromClientPt(x, y) < 0) return null;
		double[] pt = convClientPtToPagePt(x, y, mPage);
		Page p = mDoc.mPages.get(mPage - 1);
		mDoc.mLock.lock();
		try {
			for (int i = p.mAnnots.size() - 1; i >= 0; i--)
				if (p.mAnnots.get(i).getRect().contains(pt[0], pt[1])) return p.mAnnots.get(i);
			return null;
		} finally {
			mDoc.mLock.unlock();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_DOWN) mPriorEvent = e_other_event;
		mGestures.onTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_UP && mTool != null) {
			mTool.onUp(e, mPriorEvent);
			switchTool();
		}
		return true;
	}

	/** Replaces the current tool when it asks for another mode; true if it did. */
	private boolean switchTool()
	{
		if (mTool.getNextToolMode() == mTool.getMode()) return false;
		mTool = mToolManager.createTool(mTool.getNextToolMode(), this, mTool);
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.LTGRAY);
		if (getPageCount() == 0) return;
		Matrix m = pageMatrix(mPage);
		Page p = mDoc.mPages.get(mPage - 1);
		RectF page = new RectF((float)p.mBox[0], (float)p.mBox[1], (float)p.mBox[2], (float)p.mBox[3]);
		m.mapRect(page);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(page, mPaint);
		canvas.save();
		canvas.clipRect(page);
		mDoc.mLock.lock();
		try {
			drawElements(canvas, p.mContent, m);
			for (Annot a : p.mAnnots) drawAnnot(canvas, a, m);
		} finally {
			mDoc.mLock.unlock();
		}
		canvas.restore();
		if (mTool != null) mTool.onDraw(canvas, m);
	}

	/** Draws each image element: bitmap -> unit square (y up) -> element matrix -> page-to-view matrix m. */
	private void drawElements(Canvas canvas, Obj stream, Matrix m)
	{
		for (Element e : stream.getElements()) {
			Bitmap b = e.mImage.mBitmap;
			Matrix t = new Matrix();
			t.setValues(new float[] {1f / b.getWidth(), 0, 0, 0, -1f / b.getHeight(), 1, 0, 0, 1});
			Matrix em = new Matrix();
			em.setValues(new float[] {(float)e.mMatrix.a, (float)e.mMatrix.c, (float)e.mMatrix.h,
					(float)e.mMatrix.b, (float)e.mMatrix.d, (float)e.mMatrix.v, 0, 0, 1});
			t.postConcat(em);
			t.postConcat(m);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAlpha((int)(e.getGState().mFillOpacity * 255));
			canvas.drawBitmap(b, t, paint);
		}
	}

	/** An appearance form is scaled from its BBox into the rect; otherwise interior (IC) and outline (C) are drawn. */
	private void drawAnnot(Canvas canvas, Annot a, Matrix m)
	{
		Rect r = a.getRect();
		RectF rect = new RectF((float)Math.min(r.getX1(), r.getX2()), (float)Math.min(r.getY1(), r.getY2()),
				(float)Math.max(r.getX1(), r.getX2()), (float)Math.max(r.getY1(), r.getY2()));
		Obj ap = a.mObj.findObj("AP");
		if (ap != null) {
			double[] bb = ap.findObj("BBox").getNumbers();
			Matrix fm = new Matrix();
			fm.setRectToRect(new RectF((float)bb[0], (float)bb[1], (float)bb[2], (float)bb[3]), rect, Matrix.ScaleToFit.FILL);
			fm.postConcat(m);
			drawElements(canvas, ap, fm);
			return;
		}
		m.mapRect(rect);
		Obj ca = a.mObj.findObj("CA"), ic = a.mObj.findObj("IC"), c = a.mObj.findObj("C");
		int alpha = ca == null ? 255 : (int)(ca.getNumbers()[0] * 255);
		boolean oval = a.getType() == Annot.e_Circle;
		if (ic != null) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(colour(ic.getNumbers(), alpha));
			if (oval) canvas.drawOval(rect, mPaint); else canvas.drawRect(rect, mPaint);
		}
		double width = a.getBorderStyle().mWidth * m.mapRadius(1);
		if (c != null && width > 0) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth((float)width);
			mPaint.setColor(colour(c.getNumbers(), alpha));
			if (oval) canvas.drawOval(rect, mPaint); else canvas.drawRect(rect, mPaint);
		}
	}

	private static int colour(double[] rgb, int alpha)
	{
		return Color.argb(alpha, (int)(rgb[0] * 255), (int)(rgb[1] * 255), (int)(rgb[2] * 255));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (mTool != null) mTool.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mTool != null) mTool.onConfigurationChanged(newConfig);
	}
}
