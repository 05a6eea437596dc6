/*
 * Shows the user's avatar read from shared preferences under USER_AVATAR, or a default image when
 * the stored string yields no bitmap. A loading dialog covers it and closes after two seconds, and
 * any touch closes the screen.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.Util;

public class ImageShower extends Activity
{
	private ImageView iv_shower;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshower);
		iv_shower=(ImageView) findViewById(R.id.iv_shower);
		String iconStr = BoxStartActivity.sp.getString("USER_AVATAR", "");
		Bitmap iconBitmap = Util.getBitmapFromString(iconStr);
		if(iconBitmap==null){
			iv_shower.setImageResource(R.drawable.bg_head);
		}else{
			iv_shower.setImageBitmap(iconBitmap);
		}
		//向用户展示图片
		final ImageLoadingDialog dialog = new ImageLoadingDialog(ImageShower.this);
		// Touches outside do not close the dialog; the delayed task posted below does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// 两秒后关闭加载对话框
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				
				dialog.dismiss();
				
			}

		}, 2000);
		AboutActivity.sAboutBack=true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	finish();
	return true;
	}

}
