/*
 * Shows the link failure layout; its scan button returns result code 1 to the caller and closes
 * the screen.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvitec.ksopillbox.R;

public class LinkFailActivity extends Activity
{

	private Button connect;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_fail);
		connect=(Button) findViewById(R.id.link_bt_scan);
		connect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(1);	
				finish();
			}
		});
	}
	

}
