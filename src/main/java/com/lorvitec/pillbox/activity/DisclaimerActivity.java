/*
 * Shows the terms of service, a local HTML page from the app's assets, in a WebView. The Chinese
 * page is chosen when Util reports simplified Chinese, and the English page for any other
 * language. Tapping the return area closes the screen.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.Util;

public class DisclaimerActivity extends Activity implements View.OnClickListener
{
	private TextView tv_title;
	private TextView tv_return;
	private WebView wv_disclaimer;
	private LinearLayout ll_return;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);

		tv_title = (TextView) findViewById(R.id.tv_activity_title);
		tv_return = (TextView) findViewById(R.id.tv_activity_return);
		ll_return = (LinearLayout) findViewById(R.id.ll_activity_return);
		tv_title.setText(R.string.disclaimer);
		tv_return.setText(R.string.tv_return);
		wv_disclaimer = (WebView) findViewById(R.id.wv_disclaimer);
		wv_disclaimer.getSettings().setJavaScriptEnabled(true);
		String url = "";
		if (Util.getLanguageType(this) == Util.SIMPLIFIED_CHINESE)
		{
			url = "file:///android_asset/iEZTermsOfService(zh).html";
		}
		else
		{
			url = "file:///android_asset/iEZTermsOfService(en).html";
		}
		wv_disclaimer.loadUrl(url);
		ll_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the return area is registered, so any click here ends the activity.
		finish();
	}

}
