/*
 * Reuses one static Toast, so a new message replaces the text of the current one instead of
 * queueing another. Only the first call's Context builds it.
 */
package com.lorvitec.pillbox.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
	
	private static Toast mToast;
	
	  public static void showToast(Context context, String str,int length) {
		  if (mToast != null) {
			mToast.setText(str);
			mToast.setDuration(length);
		}else {
			mToast = Toast.makeText(context, str, length);
		}
	        mToast.show();
	    }
	    public static void showToast(Context context, int id,int length) {
	    	String str = context.getResources().getString(id);
	    	showToast(context,str, length);
	    }

}
