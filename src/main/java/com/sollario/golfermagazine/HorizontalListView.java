/*
 * Children are rebuilt from the adapter in order, so the child at index i always stands for
 * adapter position i. The data-set observer triggers each rebuild, and a new measure and layout
 * follow. Scrolling moves the content with scrollTo, and every scroll value passes through
 * clampScroll.
 */
package com.sollario.golfermagazine;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows every item of its adapter side by side in one row. A drag scrolls the row sideways; a tap
 * on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private GestureDetector gestureDetector;
	
	/**
	 * A change and an invalidation both rebuild the whole row, because there is no partial update.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}
		
		@Override
		public void onInvalidated() {
			fillRow();
		}
	};
	
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so adding it moves the content
				// left, within the clamped range.
				scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
				return true;
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap's x is in view coordinates while children sit in content coordinates, so
				// the scroll offset is added: a tap at 50 with scroll 300 hits the child spanning
				// x 350.
				int x = (int) e.getX() + getScrollX();
				for(int i = 0; i < getChildCount(); i++){
					View child = getChildAt(i);
					if(x >= child.getLeft() && x < child.getRight()){
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if(adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if(adapter != null)
			adapter.registerDataSetObserver(observer);
		scrollTo(0, 0);
		fillRow();
	}
	
	/**
	 * Rebuilds the row, handing each old view back to the adapter for reuse.
	 */
	private void fillRow() {
		// Old children are saved before removal so the adapter can reuse the view at the same
		// index. Old views beyond the new count are dropped.
		View[] old = new View[getChildCount()];
		for(int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();
		if(adapter != null){
			for(int i = 0; i < adapter.getCount(); i++){
				View child = adapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				if(params == null)
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addViewInLayout(child, i, params, true);
			}
		}
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		int vertical = getPaddingTop() + getPaddingBottom();
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			// Width is unspecified, so each child takes its natural width. Height comes from the
			// row's spec minus padding and the child's own layout height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, vertical, child.getLayoutParams().height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + vertical, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// The content may have shrunk since the last layout, so the current scroll is clamped
		// again.
		scrollTo(clampScroll(getScrollX()), 0);
	}
	
	private int clampScroll(int scrollX) {
		int content = getPaddingLeft() + getPaddingRight();
		for(int i = 0; i < getChildCount(); i++)
			content += getChildAt(i).getWidth();
		// The largest scroll is the content width minus the view width, with 0 as the floor.
		// Content 900 and view 400 allow 0 to 500, and content narrower than the view allows only
		// 0.
		return Math.max(0, Math.min(scrollX, content - getWidth()));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Taps and drags belong to the row, also over items that handle touches themselves
		return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
	
	@Override
	public View getSelectedView() {
		return null;
	}
	
	@Override
	public void setSelection(int position) {
	}
}
