/*
 * When the pick button is tapped, the system content picker opens for images; onActivityResult
 * decodes the chosen picture, scales it down, stores it in the static photo and finishes with
 * RESULT_AVATAR. A cancelled pick, or one that fails to decode, leaves the screen open and photo
 * unchanged. Because photo is static, the last picture chosen is shown the next time this screen
 * opens, and callers read it from there.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks the avatar from the pictures on the phone through the system picker. The picture,
 * scaled to at most AVATAR_SIZE px a side, is left in photo and the screen returns 300.
 */
public class ChoiceAvatarActivity extends Activity {

	public static final int RESULT_AVATAR = 300;
	private static final int REQUEST_PICK = 1;
	private static final int AVATAR_SIZE = 200;

	/**
	 * Static, so it outlives this activity: callers read it after the result, and onCreate shows
	 * it again.
	 */
	public static Bitmap photo;
	private ImageView mIvPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_avatar);
		TextView title = (TextView) findViewById(R.id.tv_activity_title);
		TextView tvReturn = (TextView) findViewById(R.id.tv_activity_return);
		mIvPhoto = (ImageView) findViewById(R.id.iv_choice_avatar);
		Button pick = (Button) findViewById(R.id.bt_choice_avatar_pick);
		title.setText(getIntent().getStringExtra("title"));
		tvReturn.setText(R.string.tv_return);
		if (photo != null) {
			mIvPhoto.setImageBitmap(photo);
		}
		findViewById(R.id.ll_activity_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancellations and results that carry no content Uri.
		if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		Bitmap picked = decode(data.getData());
		// On a failed decode the screen stays open, so the user can pick again.
		if (picked != null) {
			photo = picked;
			setResult(RESULT_AVATAR);
			finish();
		}
	}

	private Bitmap decode(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap == null) {
				return null;
			}
			// The longer side is scaled to AVATAR_SIZE and never enlarged: 800x600 gives scale
			// 0.25 and 200x150, while 100x50 keeps scale 1 and its size.
			float scale = Math.min(1f, (float) AVATAR_SIZE
					/ Math.max(bitmap.getWidth(), bitmap.getHeight()));
			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
