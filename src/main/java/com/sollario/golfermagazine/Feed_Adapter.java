/*
 * Turns a DOM NodeList of feed items into list rows showing a title, an HTML-rendered intro, an
 * optional date and an optional remote image. Items with a "properties" element read Name and
 * Intro from it; other items are read as RSS with title, description and pubDate. The row layout
 * is picked once from the right_to_left resource, and changeFeedData swaps the node list and
 * refreshes the list.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.droid.vistahub.R;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Feed_Adapter extends BaseAdapter{

	Context context;
	NodeList data;
	Boolean righttoleft = false;
	
	public Feed_Adapter(Context context, NodeList data) {
		this.context = context;
		this.data = data;
		righttoleft = context.getResources().getBoolean(R.bool.right_to_left);
	}


	public void changeFeedData(NodeList newData) {
		this.data = newData;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null node list shows as an empty list.
		return (data == null ? 0 : data.getLength());
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are provided; the position is the only key into data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context must be an Activity, since its inflater is used; recycled rows always
			// fit because the layout choice is fixed for the adapter's lifetime.
			convertView = ((Activity) context).getLayoutInflater().inflate(
					(!righttoleft?R.layout.feed_item:R.layout.feed_item_reserved), parent, false);

		}

		{
			String imageURL = "", title = "", intro = "", pubDate = "";
			
			Element feedItem = (Element) data.item(position);

			// Get Image
			Element assets = (Element) feedItem.getElementsByTagName("assets")
					.item(0);
			if (assets != null) {
				// getElementsByTagName searches all descendants, so the first url anywhere under
				// the first assets element is used.
				Element url = (Element) assets.getElementsByTagName("url")
						.item(0);
				imageURL = url.getTextContent();
			}
			
			Element properties =(Element) feedItem.getElementsByTagName("properties").item(0);

			// Get title and intro/description
			if (properties!=null) {
				title = properties.getElementsByTagName("Name").item(0)
						.getTextContent();
				intro = properties.getElementsByTagName("Intro")
						.item(0).getTextContent();
				
			} else {
				title = feedItem.getElementsByTagName("title")
						.item(0).getTextContent();
				intro = feedItem.getElementsByTagName("description")
						.item(0).getTextContent();
				// pubDate is optional in RSS 2.0; without it the date stays empty and is hidden.
				NodeList dates = feedItem.getElementsByTagName("pubDate");
				if (dates.getLength() > 0)
					pubDate = dates.item(0).getTextContent();
			}

			// Set Title
			TextView TV = (TextView) convertView
					.findViewById(R.id.feed_title);
			
			TV.setText(title==null?"":title);

			// Set Intro
			TV = (TextView) convertView.findViewById(R.id.feed_intro);
			TV.setText(Html.fromHtml(intro==null?"":intro));

			// Set Date
			TV = (TextView) convertView.findViewById(R.id.feed_pub_date);
			// Visibility is set in both branches because rows are reused: a row whose date was
			// hidden must show it again for an item that has one.
			if(pubDate == null || pubDate.isEmpty()) {
				TV.setVisibility(View.GONE);
			} else {
				TV.setVisibility(View.VISIBLE);
				TV.setText(Html.fromHtml(pubDate));
			}

			// Set Image
			ImageView img = (ImageView) convertView.findViewById(R.id.feed_icon);
			if (imageURL == null || imageURL.isEmpty()) {
				img.setVisibility(View.GONE);
			} else {
				img.setVisibility(View.VISIBLE);
				img.setScaleType(ImageView.ScaleType.CENTER);
				// The launcher icon from the captcha resources is shown until the remote image
				// loads.
				UrlImageViewHelper.setUrlDrawable(img, imageURL,
						com.sollario.captcha.R.drawable.ic_launcher);
			}

		}
		return convertView;
	}
}
