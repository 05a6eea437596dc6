/*
 * Handler that receives numeric message codes from the BleManager that DeviceService creates with
 * it. It turns each code into a DeviceControlMessage and passes it on through
 * DeviceService.notifyApp. Some codes also disconnect, reconnect or query the device. It reaches
 * the service only through DeviceService.getInstance(), so messages can be handled only after the
 * service's onCreate. Codes without a case are logged and ignored.
 */
package com.bribevex.pillbox.lib.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

public class DeviceServiceMessageHandler extends Handler{
	
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Returns null before DeviceService.onCreate, and any case below would then throw
	 * NullPointerException.
	 */
	private DeviceService getService(){
		return DeviceService.getInstance();
	}

	@Override
	public void handleMessage(final Message msg) {
	    MyLog.v(TAG, "msg: " + msg.what);
	    switch(msg.what){
	    case 1:
	    	getService().notifyApp(DeviceControlMessage.SCAN_FOUND, msg.obj);
	    	break;
	    case 2:
	    	// A scan timeout also resets the stored settings and drops the link.
	    	getService().notifyApp(DeviceControlMessage.SCAN_TIMEOUT, null);
	    	getService().disconnectDevice();
	    	break;
	    case 3:
			// Runs on its own thread because each command blocks and each step is followed by a
			// 1.1 s pause. The order is battery, settings, serial number, version, then
			// DEVICE_CONNECTED. If the settings query throws, the remaining steps and the
			// notification are skipped.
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
						getService().notifyApp(DeviceControlMessage.DEVICE_CONNECTED, null);
					} catch (CmdInternalException e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
	    case 5:
	    	getService().notifyApp(DeviceControlMessage.DEVICE_DISCONNECTED, null);
	    	Log.e("getisFromWelcome", ""+getService().getisFromWelcome());
	    	// Automatic reconnect happens only when the service was not bound with isFromWelcome
	    	// set.
	    	if(!getService().getisFromWelcome())
	    		getService().reconnectDevice();
			Log.e("mState", "链接中断");
			break;
	    case 6:
	    	getService().notifyApp(DeviceControlMessage.DEVICE_CONNECT_TIMEOUT, null);
	    	if(!getService().getisFromWelcome())
	    		getService().reconnectDevice();
	    	break;
	    case 8:
	    	// An arg1 of 0 is stored as a cap status of true and also sent to the observer as a
	    	// Boolean.
	    	getService().getSettings().setCapStatus(msg.arg1 == 0x00);
	    	getService().notifyApp(DeviceControlMessage.BOX_CAP_STATUS,msg.arg1 == 0x00);
	    	break;
	    case 9:
	    	getService().notifyApp(DeviceControlMessage.DOSGAGE_STATE_CHANGE,msg.obj);
	    	break;
	    case 11:
	    	getService().notifyApp(DeviceControlMessage.DOSGAGE_RECORD_CHANGE, msg.obj);
	    	break;
	    case 12:
	    	getService().notifyApp(DeviceControlMessage.SYNC_DATA_STATUS, msg.obj);
			break;
	    case 13:
	    	getService().notifyApp(DeviceControlMessage.GET_SETTING, msg.obj);
	    	break;
	    case 14:
	    	getService().notifyApp(DeviceControlMessage.BLUTH_CLOSE, msg.obj);
	    	break;
	    case 15:
	    	getService().notifyApp(DeviceControlMessage.SCAN_NEW_DEVICE, msg.obj);
	    	break;
	    case 16:
	    	getService().notifyApp(DeviceControlMessage.REMOVE_DEVICE, null);
	    	// Resets the settings and drops the link, then tells the DeviceControl singleton to
	    	// disconnect as well.
	    	DeviceService.getInstance().disconnectDevice();
	    	DeviceControl.getInstance().disconnect();
	    	break;
	    case 17:
	    	getService().notifyApp(DeviceControlMessage.FIRST_CONNECT,null);
	    	break;
	    case 19:
	    	Log.e("", "fail");
	    	getService().notifyApp(DeviceControlMessage.SEND_FMC_DOSAGE_PLAN_FAIL, null);
	    	break;
	    case 18:
	    	Log.e("", "success");
	    	getService().notifyApp(DeviceControlMessage.SEND_FMC_DOSAGE_PLAN_SUCCESS, null);
	    	break;
	    	case 20:
	    		getService().notifyApp(DeviceControlMessage.GET_NEXT_CHECK_POINT_TIME, msg.obj);
	    		break;
	    case 21:
	    	getService().notifyApp(DeviceControlMessage.GET_BATTERY_SUCCESS, msg.obj);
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
