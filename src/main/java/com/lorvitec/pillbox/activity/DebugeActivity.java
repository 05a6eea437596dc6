/*
 * Debug screen that asks the pill box device for its state through the shared DeviceControl
 * instance and shows the replies. Taps on labels or buttons send requests, and replies come back
 * through update(), which turns each DeviceControlMessage into a Handler Message: its code goes in
 * what and its list of byte arrays goes in obj. The handler then appends per-box reminder times
 * and pill states to running strings, or flattens byte arrays into a list shown as text. Typed raw
 * commands go straight to CMDHelper.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DebugeActivity extends Activity implements Observer, View.OnClickListener
{
	private DeviceControl mDeviceControl;
	private TextView debuge_adc, debuge_lastadc, debuge_remindertime, debuge_last_time_boxfind,
			debuge_box_reminder, debuge_recive_msg, time, nextremindertime;
	private Button get, send;
	private EditText debuge_send_mingling;
	private SimpleDateFormat format;
	/**
	 * Scratch buffers shared by the ADC, LASTADC and RECIVEMSG cases; each case clears both after
	 * displaying, so the next reply starts empty.
	 */
	List<Byte> result = new ArrayList<Byte>();
	List<byte[]> temp = new ArrayList<byte[]>();
	byte[] back = null;
	/**
	 * Only ever appended to, so the reminder list grows with each reply for the life of the
	 * activity.
	 */
	String reminderindex = "";
	private ProgressDialog progressdialog;
	/**
	 * Built on the main thread, so handleMessage runs on the UI thread even when update() is
	 * called from another thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DeviceControlMessage.BOXREMINDERTIME:
				// Only the first array is read: byte 1 is the box number and bytes 2 to 5 form the
				// timestamp decoded by DeviceHelper.bytesToTimeStamp.
				back = ((List<byte[]>) msg.obj).get(0);
				reminderindex += back[1]
						+ "    服药时间点："
						+ format.format(DeviceHelper.bytesToTimeStamp(new byte[]
						{
								back[2], back[3], back[4], back[5]
						}))
						+ "\n";
				debuge_remindertime.setText(reminderindex);
				break;
			case DeviceControlMessage.BOXREMINDERORDER:
				back = ((List<byte[]>) msg.obj).get(0);
				// Byte 2 is the pill state: -15 (0xF1) means pills present, -16 (0xF0) means none,
				// and any other value means the check was invalid; e.g. box byte 3 with -15
				// appends "3有药".
				if (back[2] == -15)
				{
					boxreminders += back[1] + "有药\n";
				}
				else if (back[2] == -16)
				{
					boxreminders += back[1] + "无药\n";
				}
				else
				{
					boxreminders += back[1] + "检测无效\n";
				}
				debuge_box_reminder.setText(boxreminders);
				break;
			case DeviceControlMessage.ADC:
				// Flattens every array into one list, so the arrays [1,2] and [3] display as "[1,
				// 2, 3]".
				temp.addAll((List<byte[]>) msg.obj);
				if (temp != null)
				{
					for (byte[] bt : temp)
					{
						for (byte b : bt)
						{
							result.add(b);
						}
					}
					debuge_adc.setText(result.toString() + "");
					temp.clear();
					result.clear();
				}

				break;
			case DeviceControlMessage.LASTADC:
				temp.addAll((List<byte[]>) msg.obj);
				if (temp != null)
				{
					for (byte[] bt : temp)
					{
						for (byte b : bt)
						{
							result.add(b);
						}
					}
					debuge_lastadc.setText(result.toString() + "");
					temp.clear();
					result.clear();
				}
				break;
			case DeviceControlMessage.RECIVEMSG:
				temp.addAll((List<byte[]>) msg.obj);
				if (temp != null)
				{
					for (byte[] bt : temp)
					{
						for (byte b : bt)
						{
							result.add(b);
						}
					}
					debuge_recive_msg.setText(result.toString() + "");
					temp.clear();
					result.clear();
				}
				break;
			case 110:
				// Code 110 shows a blocking progress dialog, and code 111 below removes it.
				progressdialog = ProgressDialog.show(DebugeActivity.this, "球球", "请稍等……");
				progressdialog.setCancelable(false);// 不可取消
				break;
			case 111:
				// The null check lets a 111 arrive without a prior 110.
				if (progressdialog != null)
					progressdialog.dismiss();
				progressdialog = null;
				break;
			default:
				break;
			}
		};
	};
	private AlertDialog dialog;
	private String boxreminders = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		mDeviceControl = DeviceControl.getInstance();
		mDeviceControl.addObserver(this);
		// One pattern shared by every timestamp shown on this screen.
		format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		nextremindertime = (TextView) findViewById(R.id.debuge_nexttime);
		debuge_adc = (TextView) findViewById(R.id.debuge_adc);
		debuge_box_reminder = (TextView) findViewById(R.id.debuge_box_reminder);
		debuge_last_time_boxfind = (TextView) findViewById(R.id.debuge_last_time_boxfind);
		debuge_lastadc = (TextView) findViewById(R.id.debuge_lastadc);
		debuge_recive_msg = (TextView) findViewById(R.id.debuge_recive_msg);
		debuge_remindertime = (TextView) findViewById(R.id.debuge_remindertime);
		debuge_send_mingling = (EditText) findViewById(R.id.debuge_send_mingling);
		time = (TextView) findViewById(R.id.debuge_time);
		get = (Button) findViewById(R.id.debuge_get);
		send = (Button) findViewById(R.id.debuge_send);
		time.setOnClickListener(this);
		nextremindertime.setOnClickListener(this);
		debuge_adc.setOnClickListener(this);
		debuge_box_reminder.setOnClickListener(this);
		debuge_last_time_boxfind.setOnClickListener(this);
		debuge_lastadc.setOnClickListener(this);
		debuge_remindertime.setOnClickListener(this);
		send.setOnClickListener(this);
		get.setOnClickListener(this);
		dialog = new AlertDialog.Builder(this).setTitle("球球").setMessage("请稍等……")
				.create();
	}

	@Override
	public void onClick(View v)
	{
		// Shown before every request is dispatched.
		dialog.show();
		switch (v.getId())
		{
		case R.id.debuge_get:
			init();
			break;
		case R.id.debuge_time:
			getSysTime();
			break;
		case R.id.debuge_adc:
			getADC();
			break;
		case R.id.debuge_box_reminder:
			getBoxReminders();
			break;
		case R.id.debuge_lastadc:
			getLastADC();
			break;
		case R.id.debuge_nexttime:
			getNextTime();
			break;
		case R.id.debuge_remindertime:
			getBoxRemindeTime();
			break;
		case R.id.debuge_send:
			sendOrder();
			break;
		case R.id.debuge_send_mingling:
			sendOrder();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs every query in turn; each per-box query sends six separate requests.
	 */
	private void init()
	{
		getBoxReminders();
		getBoxRemindeTime();
		getLastADC();
		getNextTime();
		getRecive();
		getSysTime();
		getADC();
	}

	private void getRecive()
	{
	}

	/**
	 * 获取adc
	 */
	private void getADC()
	{
		// The return value is only logged; the text view changes only in the handler's ADC case.
		Log.e("", mDeviceControl.getAdc() + "");

	}

	/**
	 * 获取倒药前的adc
	 */
	private void getLastADC()
	{
		Log.e("", mDeviceControl.getLastAdc() + "");

	}

	/**
	 * 获取时间
	 */
	private void getSysTime()
	{
		time.setText(format.format(mDeviceControl.getCurrentTimestamp()) + "");

	}

	/**
	 * 获取下次核对时间点
	 */
	private void getNextTime()
	{

		nextremindertime.setText(format.format(mDeviceControl.getNextCheckPointTimestamp()) + "");
	}

	/**
	 * 获取每个盒子 闹铃设置的时间
	 */
	private void getBoxRemindeTime()
	{
		// Boxes 1 to 6; each reply adds one line through the BOXREMINDERTIME case.
		for (byte i = 1; i < 7; i++)
			mDeviceControl.getReminders(i);
	}

	/**
	 * 得到没有有服药时间的盒子
	 */
	private void getBoxReminders()
	{
		for (byte i = 1; i < 7; i++)
			mDeviceControl.getRemiderIndex(i);

	}

	/**
	 * 发送指令
	 */
	private void sendOrder()
	{
		// Expects decimal numbers separated by single spaces, e.g. "1 2 255" becomes bytes 1, 2,
		// -1 because the cast wraps values. Empty input or any non-numeric token makes parseInt
		// throw NumberFormatException.
		String[] order = debuge_send_mingling.getText().toString().split(" ");
		byte[] b = new byte[order.length];
		for (int i = 0; i < order.length; i++)
		{
			b[i] = (byte) Integer.parseInt(order[i]);
		}
		CMDHelper.sendCmd(b);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Assumes every notification from DeviceControl carries a DeviceControlMessage.
		DeviceControlMessage msg = (DeviceControlMessage) data;
		// Queued ahead of the reply, so the progress dialog closes before the data is shown.
		handler.sendEmptyMessage(111);
		Message meg = handler.obtainMessage();
		meg.what = msg.getMessageCode();
		meg.obj = msg.getWhat();
		handler.sendMessage(meg);

	}
}
