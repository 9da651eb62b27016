/*
 * Lists editions by ID and shows a "Name - Date" label for each one, fetched from a web endpoint.
 * For a position with no cached label, getView shows a placeholder and starts an HTTP retrieval. A
 * successful result is cached by position and written to the row only if that row still shows the
 * same position. A failure, a cancellation or a bad response shows a toast.
 */
package com.sollario.android.reader.framework.activities.tabs.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleEditions_Adapter extends BaseAdapter {

	private Context ctx;
	private String[] strings;
	/**
	 * Base endpoint; getEditionInfo appends the edition ID to it.
	 */
	private String URL = "http://mobile.reader.example/get_android_edition.aspx?eid=";

	/**
	 * Keyed by list position and filled only after a successful parse. A position that is still
	 * loading isn't in the cache, so binding it again starts another request.
	 */
	private HashMap<Integer, String> cacheArray;

	public SingleEditions_Adapter(Context ctx, String[] strings){
		this.ctx = ctx;
		this.strings = strings;

		cacheArray = new HashMap<Integer, String>();
	}

	@Override
	public int getCount() {
		return strings.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.ps_picker_list_item, null);
		}

		final TextView tv =(TextView) convertView.findViewById(R.id.picker_list_item_tv);

		tv.setText("Loading...");
		// Remember which position this (possibly recycled) view currently shows
		tv.setTag(pos);

		if(!cacheArray.containsKey(pos)){

			PS_HttpRetrieverV2 retriever = new PS_HttpRetrieverV2(ctx, getEditionInfo(strings[pos]), new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {

				@Override
				public void finished(String result) {
					try {
						JSONObject jobj = new JSONObject(result);
						// optString returns an empty string for a missing key, so a reply without
						// Name or Date still yields a label instead of throwing.
						String text = jobj.optString("Name") + " - " + jobj.optString("Date");

						if (Integer.valueOf(pos).equals(tv.getTag())) {
							tv.setText(text);
						}
						// Cached even when the row has been recycled, so the next bind of this
						// position shows the label without a new request.
						cacheArray.put(pos, text);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ctx, ctx.getString(R.string.str_failed_to_retrieve_product), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void failed(DownloaderException ex) {
					// failed() runs on the retriever's worker thread, the toast belongs on the UI thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ctx, ctx.getString(R.string.str_failed_to_retrieve_product), Toast.LENGTH_SHORT).show();
						}
					});
				}
				

				@Override
				public void cancelled() {
					Toast.makeText(ctx, ctx.getString(R.string.str_failed_to_retrieve_product), Toast.LENGTH_SHORT).show();
				}
			});

			retriever.execute();


		} else {
			tv.setText(cacheArray.get(pos));
		}

		return convertView;
	}



	
	
	/**
	 * Logs the request address and returns it.
	 */
	private String getEditionInfo(String eid){
		Log.d("EditionsAdapter", URL+eid);
		return URL+eid;
	}
	
	
}
