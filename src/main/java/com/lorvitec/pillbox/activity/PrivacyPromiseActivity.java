/*
 * Shows the privacy statement, loaded into a WebView from a bundled HTML asset: the Chinese page
 * when Util reports simplified Chinese, and the English page for every other language.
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

/**
 * The privacy statement, laid out like DisclaimerActivity.
 */
public class PrivacyPromiseActivity extends Activity implements View.OnClickListener
{
	private TextView tv_title;
	private TextView tv_return;
	private WebView wv_privacy;
	private LinearLayout ll_return;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_promise);

		tv_title = (TextView) findViewById(R.id.tv_activity_title);
		tv_return = (TextView) findViewById(R.id.tv_activity_return);
		ll_return = (LinearLayout) findViewById(R.id.ll_activity_return);
		tv_title.setText(R.string.privacy_promise);
		tv_return.setText(R.string.tv_return);
		wv_privacy = (WebView) findViewById(R.id.wv_privacy);
		if (Util.getLanguageType(this) == Util.SIMPLIFIED_CHINESE)
		{
			wv_privacy.loadUrl("file:///android_asset/PrivacyPromise(zh).html");
		}
		else
		{
			wv_privacy.loadUrl("file:///android_asset/PrivacyPromise(en).html");
		}
		// The activity itself is the click listener and finishes for any view; only the return bar
		// is registered.
		ll_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}

}
