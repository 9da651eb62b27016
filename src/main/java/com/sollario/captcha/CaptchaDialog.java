/*
 * Shows a list of strings in an untitled dialog and writes the tapped entry into the TextView it
 * was given, which in use is one of Captcha's choice buttons.
 */
package com.sollario.captcha;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CaptchaDialog extends Dialog {
	private Context context;
	private String[] items;
	private TextView passedButton;

	public CaptchaDialog(Context context, String[] items, TextView button) {
		super(context);
		this.context = context;
		this.items = items;
		this.passedButton = button;
		init();
	}

	private void init() {

		// The title feature must be requested before setContentView; the window then spans the
		// full width and wraps its height.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Disable title of the
														// dialog.
		setContentView(R.layout.captcha_dialog);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);// Set layout for the dialog box.

		ListView itemList;
		itemList = (ListView) findViewById(R.id.captcha_dialog_list);
		itemList.setAdapter(new ArrayAdapter<String>(context,
				R.layout.simple_text_item, items));

		itemList.setOnItemClickListener(itemClick);
		

	}

	/**
	 * Position indexes items in the same order the adapter shows them; the dialog closes first,
	 * then the button label changes.
	 */
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
			
			dismiss();
			passedButton.setText(items[position].toString());
		}
	};
}
