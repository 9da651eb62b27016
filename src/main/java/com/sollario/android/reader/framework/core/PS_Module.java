package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that a host activity shows as a tab's content. Subclasses inflate their layout into it;
 * the host passes on its own onResume and onDestroy.
 */
public class PS_Module extends FrameLayout {

	public PS_Module(Context context) {
		super(context);
	}
	
	/**
	 * Does nothing by default. PS_TabHostActivity also calls it once subscriptions are verified.
	 */
	public void onResume() {
	}
	
	public void onDestroy() {
	}
}
