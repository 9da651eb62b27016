/*
 * Supplies rows for a list of headers built from a DOM NodeList. Each row shows the text of its
 * node's first "title" element. The row at selectedIndex gets the pressed colour, and every other
 * row gets the normal background.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.droid.vistahub.R;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Header_Adapter extends BaseAdapter{

	Context context;
	NodeList data;
	/**
	 * Starts at 0, so the first row is highlighted until changeSelectedIndex redraws the list with
	 * a new index.
	 */
	int selectedIndex;
	
	public Header_Adapter(Context context, NodeList data)
	{
		this.context = context;
		this.data = data;
		this.selectedIndex = 0;
	}
	
	public void changeSelectedIndex(int newIndex)
	{
    	selectedIndex = newIndex;
    	notifyDataSetChanged();
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	@Override
	public int getCount() {
		// A null NodeList is treated as an empty list.
		return data == null?0:data.getLength();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId give null and 0 for every position, so callers read the node from
		// the NodeList directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The context must be an Activity, because its inflater is taken by casting.
		if(convertView == null) convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.header_item, parent, false);
		
		// Both branches set a colour because a recycled view still carries the colour of the row
		// it last showed.
		if(position == selectedIndex) 
			convertView.setBackgroundColor(context.getResources().getColor(R.color.header_pressed));
		else
			convertView.setBackgroundColor(context.getResources().getColor(R.color.header_background));
		
		// Each node must be an Element with at least one "title" child; otherwise item(0) is null
		// and this line throws.
		String headerText = ((Element)data.item(position)).getElementsByTagName("title").item(0).getTextContent();
		TextView header = (TextView)convertView.findViewById(R.id.header_text);
		header.setText(headerText);

		return convertView;
	}

}
