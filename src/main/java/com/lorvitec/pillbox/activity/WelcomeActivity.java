package com.lorvitec.pillbox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * First run: scans for pill boxes, lists them, and pairs the one picked as a box filled by meal
 * (type 0) or by medicine (type 1), renamed to the name typed if any. A scan that finds nothing or a failed
 * connection opens LinkFailActivity, whose result 1 asks for a new scan. Once paired, the main
 * screen opens with the same DeviceControl, still bound to the service.
 */
@SuppressLint("HandlerLeak")
public class WelcomeActivity extends Activity implements Observer {

	private static final int REQUEST_LINK_FAIL = 1;

	private DeviceControl mDeviceControl;
	private TextView mTvStatus;
	private RadioGroup mRgType;
	private EditText mEtName;
	private ArrayAdapter<String> mAdapter;
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private BluetoothDevice mSelected;
	private boolean mLinkFailShown;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mTvStatus = (TextView) findViewById(R.id.tv_welcome_status);
		mRgType = (RadioGroup) findViewById(R.id.rg_welcome_type);
		mEtName = (EditText) findViewById(R.id.et_welcome_name);
		ListView lvBoxes = (ListView) findViewById(R.id.lv_welcome_boxes);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lvBoxes.setAdapter(mAdapter);
		lvBoxes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				connect(mDevices.get(position));
			}
		});
		((Button) findViewById(R.id.bt_welcome_scan)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scan();
			}
		});

		// Bound with the application's context so that the binding outlives this screen.
		mDeviceControl = new DeviceControl(getApplicationContext());
		mDeviceControl.addObserver(this);
		scan();
	}

	private void scan() {
		mDevices.clear();
		mAdapter.clear();
		mSelected = null;
		mLinkFailShown = false;
		mTvStatus.setText(R.string.welcome_scanning);
		if (mDeviceControl.getDeviceService() != null) {
			mDeviceControl.getDeviceService().ScanDevice();
		} else {
			mDeviceControl.startScan(getApplicationContext());
		}
	}

	private void connect(BluetoothDevice device) {
		mSelected = device;
		int type = mRgType.getCheckedRadioButtonId() == R.id.rb_welcome_by_medicine
				? DeviceSettings.DEVICE_TYPE_FMC : DeviceSettings.DEVICE_TYPE_FM;
		mTvStatus.setText(R.string.welcome_connecting);
		mDeviceControl.connectWithAddress(device.getAddress(), type);
	}

	private void showLinkFail() {
		if (!mLinkFailShown) {
			mLinkFailShown = true;
			startActivityForResult(new Intent(this, LinkFailActivity.class), REQUEST_LINK_FAIL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LINK_FAIL && resultCode == 1) {
			scan();
		}
	}

	/**
	 * Names the box, then opens the main screen, which takes over this DeviceControl.
	 */
	private void paired() {
		mDeviceControl.deleteObserver(this);
		final String name = mEtName.getText().toString().trim();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Pairing kept the box's own name; a name typed is given to the box and kept.
				if (name.length() > 0) {
					mDeviceControl.setNewDeviceName(name);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						BoxStartActivity.isFromWelcome = true;
						startActivity(new Intent(WelcomeActivity.this, PillBoxActivity.class));
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Device events can come on any thread; they are handled on the UI thread.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				DeviceControlMessage message = (DeviceControlMessage) data;
				switch (message.getMessageCode()) {
				case DeviceControlMessage.SCAN_FOUND:
				case DeviceControlMessage.SCAN_NEW_DEVICE:
					BluetoothDevice device = (BluetoothDevice) message.getWhat();
					if (mSelected == null && !mDevices.contains(device)) {
						mDevices.add(device);
						mAdapter.add(device.getName() + "\n" + device.getAddress());
						mTvStatus.setText(R.string.welcome_pick_box);
					}
					break;
				case DeviceControlMessage.SCAN_TIMEOUT:
					if (mSelected == null && mDevices.isEmpty()) {
						mTvStatus.setText(R.string.welcome_no_box);
						showLinkFail();
					}
					break;
				case DeviceControlMessage.DEVICE_CONNECT_TIMEOUT:
				case DeviceControlMessage.DEVICE_INVALID_APP_KEY:
					if (mSelected != null) {
						mTvStatus.setText(R.string.device_connect_timeout);
						showLinkFail();
					}
					break;
				// A first pairing (17) comes before the link is ready (3): the main screen, opened
				// then, sees the link come up and does its connected work.
				case DeviceControlMessage.FIRST_CONNECT:
				case DeviceControlMessage.DEVICE_CONNECTED:
					if (mSelected != null) {
						mTvStatus.setText(R.string.device_connected);
						paired();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		mDeviceControl.deleteObserver(this);
		super.onDestroy();
	}
}
