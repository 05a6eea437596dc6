/*
 * Android service that owns the BleManager and offers the app's device operations. Most operations
 * build one command object, call execute() on it and return either the command's own result or
 * values that end up in DeviceSettings. Connection and data events from BleManager come back as
 * messages through DeviceServiceMessageHandler, which calls notifyApp to pass a
 * DeviceControlMessage to the registered DeviceControl observer. onCreate stores a static instance
 * that the handler uses to reach the service, and clients get the service through LocalBinder.
 * onCreate builds the fields, so it must run before any other method here.
 */
package com.bribevex.pillbox.lib.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.Helper.DeviceHelper;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.api.DosageState;
import com.bribevex.pillbox.lib.api.DoseRecordModel;
import com.bribevex.pillbox.lib.api.ReminderModel;
import com.bribevex.pillbox.lib.api.SettingInfo;
import com.bribevex.pillbox.lib.ble.BleManager;
import com.bribevex.pillbox.lib.cmd.CMDRemoveDevice14;
import com.bribevex.pillbox.lib.cmd.CmdClearCheckPointsB4;
import com.bribevex.pillbox.lib.cmd.CmdClearOneCheckPointByIndexB9;
import com.bribevex.pillbox.lib.cmd.CmdDeviceUpgrade;
import com.bribevex.pillbox.lib.cmd.CmdEnableLedA0;
import com.bribevex.pillbox.lib.cmd.CmdFillPillBoxStateE0;
import com.bribevex.pillbox.lib.cmd.CmdGetADCC4;
import com.bribevex.pillbox.lib.cmd.CmdGetCageNumber16;
import com.bribevex.pillbox.lib.cmd.CmdGetCapStatusAC;
import com.bribevex.pillbox.lib.cmd.CmdGetCurrentTimeC0;
import com.bribevex.pillbox.lib.cmd.CmdGetDosageRecordAA;
import com.bribevex.pillbox.lib.cmd.CmdGetDosageRecordE6;
import com.bribevex.pillbox.lib.cmd.CmdGetDosageReminderc2;
import com.bribevex.pillbox.lib.cmd.CmdGetDosageStateA8;
import com.bribevex.pillbox.lib.cmd.CmdGetLastSycCF;
import com.bribevex.pillbox.lib.cmd.CmdGetNextCheckPointC8;
import com.bribevex.pillbox.lib.cmd.CmdGetRecordIndexC6;
import com.bribevex.pillbox.lib.cmd.CmdGetSettingInfoB7;
import com.bribevex.pillbox.lib.cmd.CmdIrSwitchAdcValueA3;
import com.bribevex.pillbox.lib.cmd.CmdKeyPairBA;
import com.bribevex.pillbox.lib.cmd.CmdSetCheckPointsA2;
import com.bribevex.pillbox.lib.cmd.CmdSetCheckPointsA2Post;
import com.bribevex.pillbox.lib.cmd.CmdSetCurrentTimestampA1;
import com.bribevex.pillbox.lib.cmd.CmdSetNameB6;
import com.bribevex.pillbox.lib.cmd.CmdSetSettingInfoAE;
import com.bribevex.pillbox.lib.cmd.CmdSetWeeklyCycleDataE5;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceService extends Service{
	/**
	 * Set in onCreate; getInstance returns null until then, and the message handler depends on it.
	 */
	private static DeviceService mInstance = null;
	private static final String TAG = DeviceService.class.getSimpleName();
	/**
	 * Taken from the bind intent in onBind; while true, the message handler does not reconnect
	 * automatically after a disconnect or a connect timeout.
	 */
	private boolean isFromWelcome = false;
	
	/**
	 * Receives every notifyApp message; while it is null, messages are logged and dropped.
	 */
	private DeviceControl mDeviceObservable; 
	private DeviceServiceMessageHandler mMessageHandler ;
	private DeviceSettings mSetting ;

	private BleManager bleManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mMessageHandler = new DeviceServiceMessageHandler();
		mSetting = new DeviceSettings(this);
		mInstance = this;
		// The handler is given to BleManager so that its BLE events come back as messages handled
		// in DeviceServiceMessageHandler.
		bleManager = new BleManager(this, mMessageHandler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("", "1");
		Log.e("", ""+bleManager.isBleDisconnected());
		if(bleManager.isBleDisconnected()){
			connectDevice();
		}
		 return START_STICKY;
	}
	

	
	public boolean isBleEnabled() {
		return bleManager.getAdapter().isEnabled();
	}

	public boolean isDeviceConnected() {
		return bleManager.isBleConnected();
	}
	
	public boolean isDeviceReady() {
		return bleManager.isBleDiscoveried();
	}

	public BleManager getBleManager() {
		return bleManager;
	}

	public DeviceSettings getSettings() {
		return mSetting;
	}

	public boolean ScanDevice() {
		return bleManager.scanBle();
	}

	public void stopScan() {
		bleManager.stopScan();
	}	
	public boolean ScanDeviceRadom() {
		return bleManager.scanBleRadom();
	}
	public boolean ScanDeviceFMC() {
		return bleManager.scanBleRadomFMC();
	}
	
	public void disconnectDeviceTest() {
		if(bleManager!=null){
			bleManager.disconnectBle();
		}
	}
	
	/**
	 * Scanning is stopped before connecting, and the address is stored so that connectDevice and
	 * reconnectDevice can use it later.
	 */
	public void connectWithAddress(String address){
		bleManager.stopScan();
		mSetting.setLastAddress(address);
		bleManager.connect(address, mSetting.getAppKey());
	}
	
	public static DeviceService getInstance(){
		return mInstance;
	}
	/**
	 * Wraps the code and payload in a DeviceControlMessage for the observer registered with
	 * setObservable.
	 */
	public void notifyApp(int code, Object params){
		if(mDeviceObservable == null){
			Log.e("", "观察者为空");
			return;
		}
		mDeviceObservable.notifyDeviceMessage( new DeviceControlMessage(code, params));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The bind intent must carry an extras bundle, because getExtras() returns null when there
		// is none; a missing key reads as false.
		boolean fromWelcome = intent.getExtras().getBoolean("isFromWelcome");
		if(!fromWelcome&&bleManager.isBleDisconnected()){
			connectDevice();
		}
		// The flag is stored after the connect decision; the handler reads it later when choosing
		// whether to reconnect.
		isFromWelcome = fromWelcome;
		return mBinder;
	}

	public boolean getisFromWelcome(){
		return isFromWelcome;
	}
	
	public void setObservable(DeviceControl observable){
		mDeviceObservable = observable;
	}
	
	public void notifyService(Message msg){
		mMessageHandler.sendMessage(msg);
	}
	
	 /**
	  * Resets the stored settings and drops the BLE link but keeps the observer;
	  * closeConnectDevice also clears the observer and calls closeBleConnect instead.
	  */
	 public void disconnectDevice() {
		 mSetting.reset();
		 if(bleManager != null){
			bleManager.disconnectBle();
		  }
	 }
	 public void closeConnectDevice() {
		 setObservable(null);
		 mSetting.reset();
		 if(bleManager != null){
			bleManager.closeBleConnect();
		  }
	 }
	 /**
	  * Reconnects with the last stored address and app key.
	  */
	 public void reconnectDevice(){
		 MyLog.println(" madl >> validAppKey ");
		 bleManager.connect(mSetting.getLastAddress(), mSetting.getAppKey());
	 }
	
	public boolean alert() {
		CMDHelper.findMyDevice();
		return true;
	}
	/**
	 * Returns without connecting when no address has been stored; if BleManager reports that the
	 * connect failed, setIsValid is called on it.
	 */
	public void connectDevice()
	{
		Log.e("", "重启连接");
		String lastAddr = mSetting.getLastAddress();
		Log.e("lastAddr", ""+lastAddr);
		if (lastAddr == null) {
			MyLog.w(TAG, "There is no device connected in before.");
			return;
		}
		byte[] appKey = mSetting.getAppKey();
		boolean ok = bleManager.connect(lastAddr, appKey);
		if(!ok){
			bleManager.setIsValid();
		}
	}

	public void enableLEDByMask(int mask) throws CmdInternalException {
		CmdEnableLedA0 enable = new CmdEnableLedA0(mask);
		enable.execute();
	}
	public void removeDevice() throws CmdInternalException{
		CMDRemoveDevice14 remove = new CMDRemoveDevice14();
		remove.execute();
	}
	
	public boolean upgradeDevice(String address) throws CmdInternalException {
		CmdDeviceUpgrade upgradeCmd = new CmdDeviceUpgrade(address);
		upgradeCmd.execute();
		return upgradeCmd.getResult();
	}
	
	/**
	 * Box indices start at 1: index 3 gives mask 1 << 2 = 0b100. Index 0 gives 1 << -1, which Java
	 * evaluates as 1 << 31.
	 */
	public void enableLEDByIndex(int index) throws CmdInternalException {
		enableLEDByMask(1 << (index - 1));
	}
	
	/**
	 * Each getter from here sends one command, which blocks until it finishes, and returns data
	 * that the command parsed from the device's reply.
	 */
	public List<byte[]> getDosageReminder(byte boxIndex) throws CmdInternalException{
		CmdGetDosageReminderc2 reminder = new CmdGetDosageReminderc2(boxIndex);
		reminder.execute();
		return reminder.getDosageReminder();
	}
	public List<byte[]> getLastADC() throws CmdInternalException{
		CmdGetADCC4 ADC = new CmdGetADCC4();
		ADC.execute();
		return ADC.getADC();
	}
	public List<byte[]> getADC() throws CmdInternalException{
		CmdIrSwitchAdcValueA3 ADC = new CmdIrSwitchAdcValueA3();
		ADC.execute();
		return ADC.getADC();
	}
	public List<byte[]> getReminderIndex(byte index) throws CmdInternalException{
		CmdGetRecordIndexC6 recordIndex = new CmdGetRecordIndexC6(index);
		recordIndex.execute();
		return recordIndex.getADC();
	}
	public int getCageNuber() throws CmdInternalException{
		CmdGetCageNumber16 number = new CmdGetCageNumber16();
		number.execute();
		return number.getNumber();
	}
	public List<byte[]> getLastSyc() throws CmdInternalException{
		CmdGetLastSycCF sycCF = new CmdGetLastSycCF();
		sycCF.execute();
		return sycCF.getADC();
	}
	//同步时间
	public void syncCurrentTimestamp() throws CmdInternalException{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		format.format(System.currentTimeMillis());
		
		MyLog.println("同步时间 " + format.format(System.currentTimeMillis()));
		
		CmdSetCurrentTimestampA1 setTime = new CmdSetCurrentTimestampA1(System.currentTimeMillis());
		setTime.execute();
	}
	//清除检查点
	public void clearDeviceCheckPoints(boolean clearAll) throws CmdInternalException {
		CmdClearCheckPointsB4 clear = new CmdClearCheckPointsB4(clearAll);
		clear.execute();
	}
	
	public void clearDeviceCheckPointByIndex(int boxIndex) throws CmdInternalException{
		CmdClearOneCheckPointByIndexB9 clear = new CmdClearOneCheckPointByIndexB9(boxIndex);
		clear.execute();
	}
	
	public void notificationDeviceFillPillBoxState(int state) throws CmdInternalException {
		CmdFillPillBoxStateE0 fillPillBox = new CmdFillPillBoxStateE0(state);
		fillPillBox.execute();
	}
	
	//写改检查点
	private byte mCheckMask = 0x00;
	
	/**
	 * Runs three steps in order: clear the device's checkpoints without clearAll, send the
	 * checkpoints in batches, then post the count and mask. An empty list makes checkPoints.get(0)
	 * throw IndexOutOfBoundsException, so the post is never sent. That exception and
	 * NullPointerException are only logged, while CmdInternalException still reaches the caller.
	 */
	public void setDeviceCheckPoints(List<CheckPoint> checkPoints, List<Integer> connectControlIndices, boolean patchCancel) throws CmdInternalException {
		mCheckMask = 0x00;
		try{
		//先清除检查点
		clearDeviceCheckPoints(false);
		
		MyLog.println("  madl reminders : " + checkPoints.toString());
		//在拼接数据
		setCheckDoageBoxWriteParams(checkPoints, connectControlIndices, patchCancel);
		//记录检查点个数
		CmdSetCheckPointsA2Post post = new CmdSetCheckPointsA2Post(checkPoints.size(), mCheckMask);
		post.execute();
		}catch(IndexOutOfBoundsException e){
			MyLog.println("mofeikeyile1");
		}catch(NullPointerException e){
			MyLog.println("mofeikeyile2");
		}
	}
	
	/**
	 *@MethodName: setCheckDoageBoxWriteParams
	 *@Description :拼接检查点数据，按每批3个（需检查药格时）或4个发送
	 *@param checkPoints  检查点集合
	 *@param connectControlIndices 不计入mask的药格序号集合
	 *@param patchCancel  为true时按药格序号设置mask的对应位，否则将mask左移一位后加1
	 */
	private void setCheckDoageBoxWriteParams(List<CheckPoint> checkPoints, List<Integer> connectControlIndices, boolean patchCancel) throws CmdInternalException {
		
		int maxCmdCount ;
		// The first checkpoint's flag sets the batch size for every batch and is passed to every
		// A2 command.
		boolean needCheckDoageBox = checkPoints.get(0).needCheckDoageBox();
		if (needCheckDoageBox) {
			maxCmdCount = 3;
		} else {
			maxCmdCount = 4;
		}
		List<CheckPoint> target = new ArrayList();
		for(int i=0; i<checkPoints.size(); i++){
			target.add(checkPoints.get(i));
			// Checkpoints whose box index is in connectControlIndices are still sent but are left
			// out of the mask.
			if(!connectControlIndices.contains(new Integer(checkPoints.get(i).getDosageBoxIndex()))){
				if (patchCancel) {
					// Sets bit index-1: boxes 1 and 3 give 0b101 = 5. The compound assignment
					// narrows to byte, so only indices 1 to 8 can set a bit; index 9 sets nothing.
					mCheckMask |= (1 << checkPoints.get(i).getDosageBoxIndex()-1);
				}else{
				    // Ignores the box index and appends a 1 bit, so three counted checkpoints give
				    // 0b111 = 7; after eight it stays at 0xFF, because (-1 << 1) + 1 = -1.
				    mCheckMask = (byte) ((mCheckMask << 1) + 1);
				}
			}
			MyLog.println("  madl current : " + (i+1) + "   " + "   maxCmdCount : " + maxCmdCount);
			// With 7 checkpoints and a batch size of 3, commands go out after i = 2 and i = 5, and
			// the last checkpoint is sent by the remainder step below.
			if((i + 1) %maxCmdCount == 0){//当i+1满足条件时才发送
				CmdSetCheckPointsA2 checkPointCmd = new CmdSetCheckPointsA2(target, needCheckDoageBox);
				checkPointCmd.execute();
				target.clear();
			}
		}
		//发送剩余不足一批的检查点
		if(target.size() != 0){
			CmdSetCheckPointsA2 checkPointCmd = new CmdSetCheckPointsA2(target, needCheckDoageBox);
			checkPointCmd.execute();
		}
	}
	
	public long getNextCheckPointTS() throws CmdInternalException {
		CmdGetNextCheckPointC8 cmdGetNextCP = new CmdGetNextCheckPointC8();
		cmdGetNextCP.execute();
		return cmdGetNextCP.getNextCheckPointTimestamp();
	}
	
	public long getCurrentTimestamp() throws CmdInternalException {
		CmdGetCurrentTimeC0 cmdGetCurrentTs = new CmdGetCurrentTimeC0();
		cmdGetCurrentTs.execute();
		return cmdGetCurrentTs.getCurrentTime();
		
	}
	
	public int getBatteryLevel() {
		return mSetting.getBatteryLevel();
	}
	
	public BluetoothGatt getBluetoothGatt() {
		return bleManager.getGatt();
	}
	
	public String getDeviceVersion() {
		return mSetting.getDeviceVersion();
	}
	
	public String getDeviceSerialNumber() {
		return mSetting.getDeviceSerialNumber();
	}
	
	public boolean getCapStatus() throws CmdInternalException {
		CmdGetCapStatusAC getCapStatusCmd = new CmdGetCapStatusAC();
		getCapStatusCmd.execute();
		// The command stores the cap state in DeviceSettings, and the value is read back from
		// there; the record and setting getters below work the same way.
		return this.getSettings().getCapStatus();
	}
	
	public List<DosageRecord> getDosageBoxRecord() throws CmdInternalException {
		CmdGetDosageRecordAA getRecordCmd = new CmdGetDosageRecordAA((byte)0x3F);
		getRecordCmd.execute();
		return this.getSettings().getDosageBoxStatus();
	}
	public List<DoseRecordModel> getDosageBoxRecordFMC() throws CmdInternalException {
		CmdGetDosageRecordE6 getRecordCmd = new CmdGetDosageRecordE6();
		getRecordCmd.execute();
		return this.getSettings().getDoseRecordModels();
	}
	
	public SettingInfo getSettingInfo() throws CmdInternalException {
		CmdGetSettingInfoB7 getSettingInfoCmd = new CmdGetSettingInfoB7();
		getSettingInfoCmd.execute();
		// Builds the result from the three values that the B7 command stored in the settings.
		return new SettingInfo(getSettings().getBuzzStatus(),getSettings().getVibrationStatus(),getSettings().getReminderRingType());
	}
	
	public void setSettingInfo(SettingInfo info) throws CmdInternalException {
		CmdSetSettingInfoAE setSettingInfoCmd = new CmdSetSettingInfoAE(info);
		setSettingInfoCmd.execute();
	}
	
	/**
	 * Sends the configuration through CMDHelper and then records the status locally; it returns
	 * true in every case.
	 */
	public boolean setNeverLostStatus(boolean status) {
		CMDHelper.sendCmd(CMDHelper.getConfigValues(status));
		mSetting.setNeverLostStatus(status);
		return true;
	}
	
	public void setNewDeviceName(String deviceName) throws CmdInternalException {
		CmdSetNameB6 setNameCmd = new CmdSetNameB6(deviceName);
		setNameCmd.execute();
	}
	/**
	 * If execute fails, the device is reconnected and the method returns whatever result the
	 * command holds after the failure.
	 */
	public boolean validAppKey(){
		byte[] keypair = getSettings().getAppKey();
		CmdKeyPairBA cmdKeyPair = new CmdKeyPairBA(keypair);
		try {
			cmdKeyPair.execute();
		} catch (CmdInternalException e) {
			reconnectDevice();
		}
		return cmdKeyPair.getResult();
	}
	
	public List<DosageState> checkDosageStatus() throws CmdInternalException {
		CmdGetDosageStateA8 getDosageStateCmd = new CmdGetDosageStateA8();
		getDosageStateCmd.execute();
		return getDosageStateCmd.getDosageStateList();
	}
	/**
	 * 一周重复功能，数据按每包20字节分包发送
	 */
	public synchronized void setWeeklyCycleData(List<ReminderModel> reminders, boolean restore) throws CmdInternalException{
		CmdSetWeeklyCycleDataE5 cmd = new CmdSetWeeklyCycleDataE5(reminders,restore);
		List<Byte> params = cmd.getWeeklyParams();
		MyLog.println(" 整条命令数据 : " + params);
		if(params == null || params.isEmpty()){
			return ;
		}
		int size = params.size();
		int total = size / 20;
		int cursor = size % 20;
		if(cursor != 0)
			total = total + 1;
		else
			cursor = 20;
		for(int i=0; i<total; i++){
			int len = 20;
			if(i != total - 1)
				len = 20;
			else
				len = cursor;
			List<Byte> list = params.subList(i*20, i*20 + len);
			MyLog.println(" 命令数据 : " + i+list.toString());
			byte[] temp = new byte[len];
			int index = 0;
			for(Byte data : list)
				temp[index++] = data;
			int tempLen = list.size();
			if(tempLen > 0){
				MyLog.println(" 命令数据 : " + i +DeviceHelper.ByteArrayToHexString(temp));
				// The same command object is reused, and each packet replaces its write parameters
				// before execute.
				cmd.setWriteParams(temp);
				cmd.execute();
				sleep();
			}
		}
		
	}
	//每包发送后的间隔
	private void sleep(){
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lets clients in the same process that bind to the service get it directly.
	 */
	public class LocalBinder extends Binder {
	    public DeviceService getService() {
	      return DeviceService.this;
	    }
	  }
	  private final IBinder mBinder = new LocalBinder();
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (bleManager != null) {
	    	bleManager.disconnectBle();
	    }
	    Log.e("", "on destroy~~~~~~~~~~");
	  }
}
