/*
 * Builds one ImageView per cover URL and reuses a view handed back by the list. On every call,
 * including for a reused view, it asks the application's image manager to load the URL for that
 * position.
 */
package com.sollario.golfermagazine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sollario.android.reader.framework.core.PS_Application;

import java.util.ArrayList;

/**
 * One cover image per edition, loaded from its URL; each cover fills the row's height.
 */
public class EditionCover_Adapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> urls;
	
	public EditionCover_Adapter(Context context, ArrayList<String> urls) {
		this.context = context;
		this.urls = urls;
	}
	
	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is taken to be an ImageView made here, so only a new view gets the size,
		// scaling and padding setup below.
		ImageView cover = (ImageView) convertView;
		if(cover == null){
			cover = new ImageView(context);
			// Height matches the row and, with adjustViewBounds, the width follows the image's
			// aspect ratio.
			cover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			cover.setAdjustViewBounds(true);
			cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The padding is 4 dp, so at density 2.0 it comes to 8 pixels on each side.
			int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
			cover.setPadding(padding, padding, padding, padding);
		}
		((PS_Application) context.getApplicationContext()).getImageManager().loadImage(cover, urls.get(position));
		return cover;
	}
}
