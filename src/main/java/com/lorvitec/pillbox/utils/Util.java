package com.lorvitec.pillbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.lorvitec.pillbox.activity.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Screen sizes, bitmaps for the avatar and the language the medicine names are shown in.
 */
public class Util {

	public static final int SIMPLIFIED_CHINESE = 1;

	/**
	 * SIMPLIFIED_CHINESE for a simplified Chinese locale (zh-CN or zh-Hans), else 0.
	 */
	public static int getLanguageType(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if ("zh".equals(locale.getLanguage())
				&& ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()))) {
			return SIMPLIFIED_CHINESE;
		}
		return 0;
	}

	/**
	 * The Meds column holding the medicine names in the current language.
	 */
	public static String getColumnsNameFromLanguage(Context context) {
		if (getLanguageType(context) == SIMPLIFIED_CHINESE) {
			return "Meds_chinese";
		}
		return "Meds_english";
	}

	/**
	 * dp to px.
	 */
	public static int getPxFromDip(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The screen size in px.
	 */
	public static Point getContainerSize() {
		DisplayMetrics dm = BaseApplication.app.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * The drawable drawn at w x h px.
	 */
	public static Bitmap resizeImage(int resId, int w, int h) {
		Drawable drawable = BaseApplication.app.getResources().getDrawable(resId);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The bitmap as Base64 PNG text.
	 */
	public static String getStringFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The bitmap from Base64 text, or null when there is none to decode.
	 */
	public static Bitmap getBitmapFromString(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(str, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Writes the bitmap as a JPEG file at path; null if it can't be written.
	 */
	public static File getFileFromBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}
}
