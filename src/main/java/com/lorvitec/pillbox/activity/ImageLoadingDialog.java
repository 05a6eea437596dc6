package com.lorvitec.pillbox.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.lorvitec.ksopillbox.R;

/**
 * A "loading picture" spinner; the screen that shows it closes it.
 */
public class ImageLoadingDialog extends Dialog {

	public ImageLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_image_loading);
	}
}
