/*
 * Builds the settings tab from DeviceControl's shared instance and its stored settings, then keeps
 * the user area fresh through a handler registered with the application. Device writes (settings,
 * rename, remove) run on a new thread each because they wait for the box. Results and toasts come
 * back through mHandler on the UI thread, and every UI step checks that the fragment is still
 * attached.
 */
package com.lorvitec.pillbox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.AboutActivity;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.DebugeActivity;
import com.lorvitec.pillbox.activity.ImageShower;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.SettingAutoStartActivity;
import com.lorvitec.pillbox.activity.UserInfoActivity;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.SettingInfo;

/**
 * The setting tab: the avatar and user, the profile, about, auto-start and debug screens, and
 * the box's settings (never lost, buzzer, vibration, find, rename, remove).
 */
@SuppressLint("HandlerLeak")
public class FragmentSettings extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/** Whether the server login succeeded. */
	public static boolean isLogin;

	private ImageView mAvatar;
	private TextView mTvUser, mTvBoxName;
	private CheckBox mCbNeverLost, mCbBuzzer, mCbVibration;
	private DeviceControl mDeviceControl;
	private DeviceSettings mSettings;
	private Handler mHandler = new Handler();

	/** UserInfoActivity sends 0 when the avatar or the user changed. */
	Handler updateHeadAvaterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The fragment may be detached when UserInfoActivity sends, and showUser needs the
			// activity.
			if (msg.what == 0 && getActivity() != null) {
				showUser();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		((TextView) view.findViewById(R.id.tv_fragment_title_text)).setText(R.string.setting);
		view.findViewById(R.id.bt_fragment_title_left).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.bt_fragment_title_right).setVisibility(View.INVISIBLE);
		mAvatar = (ImageView) view.findViewById(R.id.iv_settings_avatar);
		mTvUser = (TextView) view.findViewById(R.id.tv_settings_user);
		mTvBoxName = (TextView) view.findViewById(R.id.tv_settings_box_name);
		mCbNeverLost = (CheckBox) view.findViewById(R.id.cb_settings_never_lost);
		mCbBuzzer = (CheckBox) view.findViewById(R.id.cb_settings_buzzer);
		mCbVibration = (CheckBox) view.findViewById(R.id.cb_settings_vibration);
		int[] clickable = { R.id.iv_settings_avatar, R.id.tv_settings_user_info,
				R.id.tv_settings_about, R.id.tv_settings_auto_start, R.id.tv_settings_debug,
				R.id.bt_settings_find_box, R.id.bt_settings_rename, R.id.bt_settings_remove };
		for (int id : clickable) {
			view.findViewById(id).setOnClickListener(this);
		}

		// The checkboxes get their stored state before the listeners are attached, so filling them
		// in does not send writes to the box.
		mDeviceControl = DeviceControl.getInstance();
		mSettings = mDeviceControl.getSettings();
		SettingInfo info = mDeviceControl.getSettingInfo();
		mCbNeverLost.setChecked(mSettings.getNeverLostStatus());
		mCbBuzzer.setChecked(info.getBuzzStatus());
		mCbVibration.setChecked(info.getVibrationStatus());
		mCbNeverLost.setOnCheckedChangeListener(this);
		mCbBuzzer.setOnCheckedChangeListener(this);
		mCbVibration.setOnCheckedChangeListener(this);

		// The application keeps this handler so UserInfoActivity can reach the fragment.
		BaseApplication.app.setUpdateHeadAvater(updateHeadAvaterHandler);
		showUser();
		return view;
	}

	private void showUser() {
		// The avatar is kept as a string in the "PillBox" preferences (mode 0, private); when Util
		// cannot turn it into a bitmap, such as with no avatar saved, the default head picture is
		// shown.
		String avatar = getActivity().getSharedPreferences("PillBox", 0).getString(
				"USER_AVATAR", "");
		Bitmap bitmap = Util.getBitmapFromString(avatar);
		if (bitmap == null) {
			mAvatar.setImageResource(R.drawable.bg_head);
		} else {
			mAvatar.setImageBitmap(bitmap);
		}
		mTvUser.setText(getActivity().getSharedPreferences("PillBox", 0).getString(
				"USER_NAME", ""));
		mTvBoxName.setText(mSettings.getLastName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_settings_avatar:
			startActivity(new Intent(getActivity(), ImageShower.class));
			break;
		case R.id.tv_settings_user_info:
			startActivity(new Intent(getActivity(), UserInfoActivity.class));
			break;
		case R.id.tv_settings_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.tv_settings_auto_start:
			startActivity(new Intent(getActivity(), SettingAutoStartActivity.class));
			break;
		case R.id.tv_settings_debug:
			startActivity(new Intent(getActivity(), DebugeActivity.class));
			break;
		case R.id.bt_settings_find_box:
			// A false result from findBox is shown as the box being disconnected.
			if (!mDeviceControl.findBox()) {
				Toast.makeText(getActivity(), R.string.device_disconnected,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_settings_rename:
			showRenameDialog();
			break;
		case R.id.bt_settings_remove:
			showRemoveDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		if (buttonView == mCbNeverLost) {
			// The never-lost switch is set directly through DeviceControl on the UI thread,
			// without waiting on a separate thread.
			mDeviceControl.setNeverLostStatus(isChecked);
			return;
		}
		// Buzzer and vibration are always written together, with the current ring type kept:
		// unchecking the buzzer while vibration is on sends SettingInfo(false, true, ring).
		final SettingInfo info = new SettingInfo(mCbBuzzer.isChecked(),
				mCbVibration.isChecked(), mDeviceControl.getSettingInfo().getReminderRingType());
		runOnDevice(new Runnable() {

			@Override
			public void run() {
				if (!mDeviceControl.setSettingInfo(info)) {
					toast(R.string.tip_save_Fail);
				}
			}
		});
	}

	private void showRenameDialog() {
		final EditText name = new EditText(getActivity());
		name.setText(mSettings.getLastName());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_rename_box)
				.setView(name)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.input_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String newName = name.getText().toString().trim();
						runOnDevice(new Runnable() {

							@Override
							public void run() {
								mDeviceControl.setNewDeviceName(newName);
								// showUser reads the box name again, and it touches views, so it
								// is posted back to the UI thread after the rename.
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (getActivity() != null) {
											showUser();
										}
									}
								});
							}
						});
					}
				}).show();
	}

	/**
	 * Removing the box forgets it; PillBoxActivity then closes and opens the welcome screen to
	 * pair a box again.
	 */
	private void showRemoveDialog() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.warning)
				.setMessage(R.string.settings_remove_box_msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.input_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnDevice(new Runnable() {

							@Override
							public void run() {
								// This runs on a worker thread; a false result is shown as the box
								// being disconnected.
								if (!mDeviceControl.removeDevice(getActivity())) {
									toast(R.string.device_disconnected);
									return;
								}
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (getActivity() != null) {
											// The flag is set before finish, so it is in place
											// when PillBoxActivity closes.
											PillBoxActivity.Destroy_Tag = 1;
											getActivity().finish();
										}
									}
								});
							}
						});
					}
				}).show();
	}

	/** Device commands wait for the box's answer, so they run off the UI thread. */
	private void runOnDevice(Runnable job) {
		// Each job gets its own thread with no ordering between them, so two quick changes may
		// reach the device in either order.
		new Thread(job).start();
	}

	private void toast(final int resId) {
		// Called from worker threads, so the toast is posted to the UI thread and skipped if the
		// fragment has been detached by then.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
