package com.sollario.android.reader.framework.core;

/**
 * Describes one tab of PS_TabHostActivity: its tag, label, icon, the activity it shows and whether
 * the host shows its header bar above it.
 */
public class PS_TabInfo {
	
	/**
	 * showHeader takes effect only when this tag equals PS_TabHostActivity.ARCHIVE_TAB.
	 */
	public String TAG;
	public String label;
	public int icon;
	public Class<?> c;
	public boolean showHeader;
	
}
