package com.sollario.android.reader.framework.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.settings.SingleEditions_Adapter;

/**
 * Lets the user pick one of the strings passed in the "strings" extra. Mode 2 lists purchased
 * edition GUIDs through SingleEditions_Adapter; the picked one is returned under PICKED.
 */
public class PS_Picker extends Activity {

	public static final String PICKED = "picked";
	
	private String[] strings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		strings = getIntent().getStringArrayExtra("strings");
		// Only mode 2 is handled. Any other mode, or a missing "strings" extra, cancels at once
		// without inflating the layout.
		if(getIntent().getIntExtra("mode", 0) != 2 || strings == null){
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		setContentView(R.layout.ps_picker);
		ListView list = (ListView) findViewById(R.id.ps_picker_list);
		list.setAdapter(new SingleEditions_Adapter(this, strings));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// The position indexes strings directly, so the adapter must show the array in
				// order, one row per string.
				result.putExtra(PICKED, strings[position]);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
