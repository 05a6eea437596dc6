package com.bribevex.pillbox.lib.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

/**
 * Maps BLE state codes to app notifications. It needs DeviceService.getInstance to be non-null, so
 * the service must have been created first.
 */
public class DeviceServiceMessageHandler extends Handler{
	
	private final String TAG = getClass().getSimpleName();
	
	private DeviceService getService(){
		return DeviceService.getInstance();
	}

	@Override
	public void handleMessage(final Message msg) {
	    MyLog.v(TAG, "msg: " + msg.what);
	    switch(msg.what){
	    case 1:
	    	getService().notifyApp(1, msg.obj);
	    	break;
	    case 2:
	    	getService().notifyApp(2, null);
	    	getService().disconnectDevice();
	    	break;
	    case 3:
			// Runs on its own thread because the 1.1 s waits and command calls would otherwise
			// block this handler's looper. Any command exception skips the remaining queries and
			// the notification with code 3.
			new Thread(new Runnable(){
				public void run(){
					try {
						Log.e("mState", "链接成功，可以寻找药盒");
						sleep();
						CMDHelper.getBatteryPower();
						sleep();
						getService().getSettingInfo();
						sleep();
						CMDHelper.getSerialBumber();//查询药盒硬件序列号
						sleep();
						CMDHelper.getHardwareVersion();//查询药盒固件硬件版本号
						sleep();
						getService().notifyApp(3, null);
					} catch (CmdInternalException e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
	    case 5:
	    	// Internal code 5 is reported to the app as 4. A reconnect follows only when the
	    	// service was not bound from welcome.
	    	getService().notifyApp(4, null);
	    	Log.e("getisFromWelcome", ""+getService().getisFromWelcome());
	    	if(!getService().getisFromWelcome())
	    		getService().reconnectDevice();
			Log.e("mState", "链接中断");
			break;
	    case 6:
	    	getService().notifyApp(6, null);
	    	if(!getService().getisFromWelcome())
	    		getService().reconnectDevice();
	    	break;
	    case 8:
	    	// arg1 equal to 0 is stored and reported as a cap status of true.
	    	getService().getSettings().setCapStatus(msg.arg1 == 0x00);
	    	getService().notifyApp(5,msg.arg1 == 0x00);
	    	break;
	    case 9:
	    	getService().notifyApp(9,msg.obj);
	    	break;
	    case 11:
	    	getService().notifyApp(11, msg.obj);
	    	break;
	    case 12:
	    	getService().notifyApp(12, msg.obj);
			break;
	    case 13:
	    	getService().notifyApp(13, msg.obj);
	    	break;
	    case 14:
	    	getService().notifyApp(14, msg.obj);
	    	break;
	    case 15:
	    	getService().notifyApp(15, msg.obj);
	    	break;
	    case 16:
	    	getService().notifyApp(16, null);
	    	// Code 16 tears down both the service link and the DeviceControl side.
	    	DeviceService.getInstance().disconnectDevice();
	    	DeviceControl.getInstance().disconnect();
	    	break;
	    case 17:
	    	getService().notifyApp(17,null);
	    	break;
	    case 19:
	    	Log.e("", "fail");
	    	getService().notifyApp(19, null);
	    	break;
	    case 18:
	    	Log.e("", "success");
	    	getService().notifyApp(18, null);
	    	break;
	    	case 20:
	    		getService().notifyApp(20, msg.obj);
	    		break;
	    case 21:
	    	getService().notifyApp(21, msg.obj);
	    	break;
	    }
	}
	private  void sleep(){
		try {
			Thread.sleep(1100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
