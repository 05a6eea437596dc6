/*
 * Acts as the app-facing controller for a pill box reached through a bound DeviceService. connect,
 * connectFromWelcome or startScan bind the service, and onServiceConnected stores it and then
 * announces it or starts a scan. Until that callback runs, most methods do nothing and return
 * null, false, 0 or -1. Command methods pass the call to the service, and a CmdInternalException
 * is only logged or printed. Getters for battery, cap, records and settings read the cached
 * DeviceSettings instead and need no service. The service is given the static mInstance as its
 * observable, and notifyDeviceMessage forwards its messages to this Observable's observers.
 */
package com.bribevex.pillbox.lib.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.List;
import java.util.Observable;

public class DeviceControl extends Observable {
    /**
     * These state codes go to notificationDeviceFillPillBoxState. The fill methods send typeStart
     * before a write and typeEnd after it.
     */
    public static final int typeCancel = 1;
    public static final int typeEnd = 2;
    public static final int typeStart = 0;
    /**
     * Every constructor call sets this, so it refers to the most recently built controller. It is
     * also what onServiceConnected hands to the service as its observable.
     */
    private static DeviceControl mInstance;
    private BroadcastReceiver mBluetoothStateChangeReceiver;
    private Context mContext = null;
    private DeviceService mDeviceService;
    private List<DosageState> mStateList;
    private DeviceSettings mSettings;
    private final String TAG = getClass().getSimpleName();
    /**
     * This stays true on the connect() path, which announces the bound service. startScan sets it
     * to false so that binding starts ScanDevice instead. Nothing in this class sets it back to
     * true.
     */
    private boolean IS_CONNECT_RADOM = true;
    /**
     * connect() sets this when it runs without the welcome flag. onServiceConnected then starts a
     * random scan if no device address has been saved.
     */
    private boolean isCallConnectDirect = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The observable is handed over before any notice or scan, so the service's results reach
        // this controller's observers. Example: connect() with no saved address sends
        // SERVICE_CONNECTED and then calls ScanDeviceRadom. With a saved address it sends only the
        // notice. After startScan it calls only ScanDevice.
        public void onServiceConnected(ComponentName className, IBinder service) {
            DeviceControl.this.mDeviceService = ((DeviceService.LocalBinder) service).getService();
            DeviceControl.this.mDeviceService.setObservable(DeviceControl.mInstance);
            if (DeviceControl.this.IS_CONNECT_RADOM) {
                DeviceControl.this.mDeviceService.notifyApp(DeviceControlMessage.SERVICE_CONNECTED, null);
                if (DeviceControl.this.isCallConnectDirect && DeviceControl.this.mSettings.getLastAddress() == null) {
                    DeviceControl.this.mDeviceService.ScanDeviceRadom();
                    return;
                }
                return;
            }
            DeviceControl.this.mDeviceService.ScanDevice();
        }

        // This runs when the bound service goes away. The link is closed before the reference is
        // cleared, and every later call then sees no service.
        public void onServiceDisconnected(ComponentName className) {
            DeviceControl.this.mDeviceService.closeConnectDevice();
            Log.e("", "disconnected~~~~~~");
            DeviceControl.this.mDeviceService = null;
        }
    };
    /**
     * After connectFromWelcome sets this flag, later connect() calls on this instance also put
     * true in the intent, because nothing here clears it.
     */
    private boolean isFromWelcome = false;

    public DeviceControl(Context context) {
        mInstance = this;
        this.mDeviceService = null;
        this.mContext = context;
        this.mSettings = new DeviceSettings(context);
    }

    /**
     * The call goes to the service. Null comes back both when no service is bound and when the
     * command throws, so a caller cannot tell the two cases apart. The next four getters follow
     * the same rule.
     */
    public List<byte[]> getReminders(byte boxIndex) {
        if (this.mDeviceService != null) {
            try {
                return this.mDeviceService.getDosageReminder(boxIndex);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return null;
    }

    public List<byte[]> getAdc() {
        if (this.mDeviceService != null) {
            try {
                return this.mDeviceService.getADC();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return null;
    }

    public List<byte[]> getLastAdc() {
        if (this.mDeviceService != null) {
            try {
                return this.mDeviceService.getLastADC();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return null;
    }

    public List<byte[]> getRemiderIndex(byte boxIndex) {
        if (this.mDeviceService != null) {
            try {
                return this.mDeviceService.getReminderIndex(boxIndex);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return null;
    }

    public List<byte[]> getLastSyc() {
        if (this.mDeviceService != null) {
            try {
                return this.mDeviceService.getLastSyc();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Binding is asynchronous. True only means the bind request was accepted, and the scan starts
     * later in onServiceConnected.
     */
    public boolean startScan(Context context) {
        this.mContext = context;
        Intent gattServiceIntent = new Intent(context, DeviceService.class);
        gattServiceIntent.putExtra("isFromWelcome", false);
        this.IS_CONNECT_RADOM = false;
        if (context.bindService(gattServiceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE)) {
            return true;
        }
        MyLog.e(this.TAG, "Fail to bind service!");
        return false;
    }

    /**
     * A service must already be bound, because mDeviceService is used without a null check. The
     * device type is saved to settings before the connect request goes out, and the method always
     * returns true.
     */
    public boolean connectWithAddress(String address, int type) {
        getSettings().setDeviceType(type);
        this.mDeviceService.connectWithAddress(address);
        return true;
    }

    /**
     * A service must already be bound. The command's own result is not used: the list returned is
     * whatever the settings hold, so after a failure it is the status stored earlier.
     */
    public List<DosageRecord> getDosageBoxRecord() {
        try {
            this.mDeviceService.getDosageBoxRecord();
        } catch (CmdInternalException e) {
            e.printStackTrace();
        }
        return getSettings().getDosageBoxStatus();
    }

    public void testDisconnect() {
        if (this.mDeviceService != null) {
            this.mDeviceService.disconnectDeviceTest();
        }
    }

    /**
     * Only the end state is sent here. The result comes from setDeviceCheckPoints, which returns
     * false only when no service is bound.
     */
    public boolean fillPhillM(List<CheckPoint> cps, List<Integer> reminderIndexList, boolean setFlag) {
        boolean flag = setDeviceCheckPoints(cps, reminderIndexList, setFlag);
        notificationDeviceFillPillBoxState(typeEnd);
        return flag;
    }

    /**
     * The steps run in this order: start notice, clear both checkpoint sets (true and false),
     * write the weekly plan in non-FMC mode, then the end notice. The end notice is sent even if
     * the write fails. The result is false when no service is bound or the write threw.
     */
    public boolean fillPhillC(List<ReminderModel> models) {
        Log.e("models", new StringBuilder(String.valueOf(models)).toString());
        notificationDeviceFillPillBoxState(typeStart);
        clearDeviceCheckPoints(true);
        clearDeviceCheckPoints(false);
        boolean flag = setWeeklyCycleData(models, false);
        notificationDeviceFillPillBoxState(typeEnd);
        return flag;
    }

    public void enableNerverLost(boolean enable) {
        CMDHelper.enableNerverLostLink(enable);
    }

    /**
     * Returns false when no service is bound or the upgrade command throws.
     */
    public boolean upgradeDevice(String filePath) {
        boolean flag = false;
        try {
            if (this.mDeviceService != null) {
                flag = this.mDeviceService.upgradeDevice(filePath);
            }
        } catch (CmdInternalException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Only the GATT link is dropped. The service binding and settings stay, so connectWithExitGatt
     * can reconnect through the same service.
     */
    public void closeConnecttion() {
        if (this.mDeviceService != null) {
            BluetoothGatt gatt = this.mDeviceService.getBluetoothGatt();
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    /**
     * This does nothing until a service is bound. It reconnects through the existing service
     * rather than binding again.
     */
    public void connectWithExitGatt() {
        if (this.mDeviceService != null) {
            this.mDeviceService.reconnectDevice();
        }
    }

    public void stopScan() {
        if (this.mDeviceService != null) {
            this.mDeviceService.stopScan();
        }
    }

    /**
     * As with startScan, true only means the bind request was accepted. The announcement and any
     * first scan happen later in onServiceConnected.
     */
    public boolean connect(Context context) {
        this.mContext = context;
        Intent gattServiceIntent = new Intent(context, DeviceService.class);
        if (this.isFromWelcome) {
            gattServiceIntent.putExtra("isFromWelcome", true);
        } else {
            gattServiceIntent.putExtra("isFromWelcome", false);
            this.isCallConnectDirect = true;
        }
        if (context.bindService(gattServiceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE)) {
            return true;
        }
        MyLog.e(this.TAG, "Fail to bind service!");
        return false;
    }

    public boolean connectFromWelcome(Context context) {
        this.isFromWelcome = true;
        return connect(context);
    }

    /**
     * This never binds. It only works after connect or startScan has completed, and otherwise it
     * logs and returns false.
     */
    public boolean scanDevice() {
        if (this.mDeviceService != null) {
            return this.mDeviceService.ScanDeviceRadom();
        }
        MyLog.e(this.TAG, "Device Sevice is not connected yet.");
        return false;
    }

    /**
     * Same rule as scanDevice, but it uses the service's FMC scan.
     */
    public boolean scanDeviceFMC() {
        if (this.mDeviceService != null) {
            return this.mDeviceService.ScanDeviceFMC();
        }
        MyLog.e(this.TAG, "Device Sevice is not connected yet.");
        return false;
    }

    /**
     * Clearing the context makes a repeated call skip unbindService, which throws for a
     * connection no longer registered. The connection is kept, so connect() or startScan() can
     * bind again.
     */
    public void disconnect() {
        MyLog.v(this.TAG, "disconnect");
        if (!(this.mContext == null || this.mServiceConnection == null)) {
            this.mContext.unbindService(this.mServiceConnection);
            MyLog.println("unbindService");
        }
        this.mContext = null;
        this.mDeviceService = null;
    }

    /**
     * Settings are reset even if the remove command throws, so the result is false only when no
     * service is bound. The binding stays in place, unlike in FMremoveDevice. The context argument
     * is not read.
     */
    public boolean removeDevice(Context context) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.removeDevice();
            } catch (CmdInternalException e) {
                e.printStackTrace();
            }
            this.mSettings.reset();
            return true;
        }
        MyLog.e(this.TAG, "Device Sevice is not connected yet.");
        return false;
    }

    /**
     * Sends the remove command, closes the link, unbinds and resets settings. Afterwards this
     * instance has no service until connect() or startScan() binds again.
     */
    public boolean FMremoveDevice(Context context) {
        if (this.mDeviceService != null) {
            CMDHelper.removeDevice();
            this.mDeviceService.closeConnectDevice();
            // With a null context no unbind happens and mContext keeps its earlier value, yet
            // mDeviceService is still cleared below.
            if (!(this.mServiceConnection == null || context == null)) {
                context.unbindService(this.mServiceConnection);
                this.mContext = null;
            }
            this.mSettings.reset();
            this.mDeviceService = null;
            return true;
        }
        MyLog.e(this.TAG, "Device Sevice is not connected yet.");
        return false;
    }

    /**
     * The service's alert result is passed straight through, or false if no service is bound.
     */
    public boolean findBox() {
        if (this.mDeviceService != null) {
            return this.mDeviceService.alert();
        }
        MyLog.e(this.TAG, "Device Sevice is not connected yet.");
        return false;
    }

    /**
     * This is synchronized on the controller. It returns true whenever a service is bound, even if
     * the command threw and was only logged.
     */
    public synchronized boolean enableLED(int boxIndex) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.enableLEDByIndex(boxIndex);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * This is static and does not depend on any bound service: the given bytes go straight to
     * CMDHelper.
     */
    public static void enableLedByInedx(byte[] dosageBoxs) {
        CMDHelper.sendCmd(dosageBoxs);
    }

    /**
     * The result only shows whether a service was bound. A command that throws is logged and still
     * yields true.
     */
    public boolean setDeviceCheckPoints(List<CheckPoint> list, List<Integer> reminderIndexList, boolean patchCancel) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.setDeviceCheckPoints(list, reminderIndexList, patchCancel);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * This is silent when no service is bound; a failure is logged and its stack trace printed.
     */
    public void syncCurrentTimestamp() {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.syncCurrentTimestamp();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void clearCMDQuene() {
        CMDHelper.clearQuene();
    }

    /**
     * Only a 19-byte key is accepted. For example, a 16-byte key or a null key returns false and
     * leaves settings unchanged.
     */
    public boolean setLastKey(byte[] key) {
        if (this.mSettings == null || key == null || key.length != 19) {
            return false;
        }
        this.mSettings.setLastKey(key);
        return true;
    }

    /**
     * The flag is passed to the service unchanged. fillPhillC calls this once with true and once
     * with false to clear both sets.
     */
    public void clearDeviceCheckPoints(boolean isDaley) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.clearDeviceCheckPoints(isDaley);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
    }

    public void clearDeviceCheckPointByIndex(int index) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.clearDeviceCheckPointByIndex(index);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
    }

    public void notificationDeviceFillPillBoxState(int state) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.notificationDeviceFillPillBoxState(state);
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
    }

    /**
     * -1 comes back when no service is bound or the command fails, so test for it before using the
     * value as a time.
     */
    public long getNextCheckPointTimestamp() {
        long timestamp = -1;
        if (this.mDeviceService != null) {
            try {
                timestamp = this.mDeviceService.getNextCheckPointTS();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return timestamp;
    }

    /**
     * Same -1 rule as getNextCheckPointTimestamp.
     */
    public long getCurrentTimestamp() {
        long timestamp = -1;
        if (this.mDeviceService != null) {
            try {
                timestamp = this.mDeviceService.getCurrentTimestamp();
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return timestamp;
    }

    /**
     * This reads from DeviceSettings, so it gives the last stored value and works without a bound
     * service. The three getters below do the same.
     */
    public int getBatteryLevel() {
        return this.mSettings.getBatteryLevel();
    }

    public boolean getCapStatus() {
        return this.mSettings.getCapStatus();
    }

    public List<DosageRecord> getDosageBoxStatus() {
        return this.mSettings.getDosageBoxStatus();
    }

    public List<DoseRecordModel> getDoseRecordModels() {
        return this.mSettings.getDoseRecordModels();
    }

    /**
     * The info is built from cached settings values, not read from the device.
     */
    public SettingInfo getSettingInfo() {
        return new SettingInfo(this.mSettings.getBuzzStatus(), this.mSettings.getVibrationStatus(),
                this.mSettings.getReminderRingType());
    }

    /**
     * Returns true only when a service is bound and the command returned without throwing.
     */
    public boolean setSettingInfo(SettingInfo info) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.setSettingInfo(info);
                return true;
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * The isFMC flag is the only difference between the two fill paths that call this.
     */
    private boolean setWeeklyCycleData(List<ReminderModel> models, boolean isFMC) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.setWeeklyCycleData(models, isFMC);
                return true;
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Uses the same start and end notices as fillPhillC, but clears no checkpoints and writes the
     * plan in FMC mode.
     */
    public boolean FMCfillPhillC(List<ReminderModel> models) {
        Log.e("models", new StringBuilder(String.valueOf(models)).toString());
        notificationDeviceFillPillBoxState(typeStart);
        boolean flag = setWeeklyCycleData(models, true);
        notificationDeviceFillPillBoxState(typeEnd);
        return flag;
    }

    public boolean setNeverLostStatus(boolean enabled) {
        if (this.mDeviceService != null) {
            return this.mDeviceService.setNeverLostStatus(enabled);
        }
        return false;
    }

    public boolean setNewDeviceName(String name) {
        if (this.mDeviceService != null) {
            try {
                this.mDeviceService.setNewDeviceName(name);
                return true;
            } catch (CmdInternalException e) {
                MyLog.e(this.TAG, "Fail to execute command! " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * The cached list is replaced only on success. When no service is bound or the command fails,
     * the earlier list, or null, stays for getDosageStatus.
     */
    public void checkDosageStatus() {
        if (this.mDeviceService != null) {
            try {
                this.mStateList = this.mDeviceService.checkDosageStatus();
            } catch (CmdInternalException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This returns the cached list without contacting the device; it is null until
     * checkDosageStatus succeeds.
     */
    public List<DosageState> getDosageStatus() {
        return this.mStateList;
    }

    public DeviceSettings getSettings() {
        return this.mSettings;
    }

    public String getDeviceVersion() {
        if (this.mDeviceService != null) {
            return this.mDeviceService.getDeviceVersion();
        }
        return null;
    }

    public String getDeviceSerialNumber() {
        if (this.mDeviceService != null) {
            return this.mDeviceService.getDeviceSerialNumber();
        }
        return null;
    }

    public DeviceService getDeviceService() {
        return this.mDeviceService;
    }

    /**
     * False when no service is bound; otherwise the service decides whether the device is ready.
     */
    public boolean isDeviceConnected() {
        if (this.mDeviceService == null) {
            return false;
        }
        return this.mDeviceService.isDeviceReady();
    }

    public boolean isBleEnabled() {
        if (this.mDeviceService == null) {
            return false;
        }
        return this.mDeviceService.isBleEnabled();
    }

    /**
     * setChanged must come first: java.util.Observable skips notifyObservers unless the changed
     * flag is set, and it clears the flag afterwards.
     */
    public void notifyDeviceMessage(DeviceControlMessage message) {
        MyLog.v(this.TAG, "notifyDeviceMessage: " + message.getMessageCode());
        setChanged();
        MyLog.println("msg:" + message.getWhat());
        notifyObservers(message);
    }

    /**
     * Null until a DeviceControl has been constructed.
     */
    public static DeviceControl getInstance() {
        return mInstance;
    }

    /**
     * Null until registerBluetoothStateChangeReceiver succeeds, and null again after
     * unregistering.
     */
    public BroadcastReceiver getReceiver() {
        return this.mBluetoothStateChangeReceiver;
    }

    /**
     * Returns 0 when no service is bound or the command throws.
     */
    public int getCageNumber() {
        int mCageNUmber = 0;
        try {
            if (this.mDeviceService != null) {
                mCageNUmber = this.mDeviceService.getCageNuber();
            }
        } catch (CmdInternalException e) {
            e.printStackTrace();
        }
        return mCageNUmber;
    }

    /**
     * Registers only while a service is bound. The receiver reads mDeviceService at delivery time,
     * not at registration, and does nothing once disconnect() has cleared it.
     */
    public void registerBluetoothStateChangeReceiver(Context context) {
        if (this.mDeviceService != null && context != null) {
            this.mContext = context;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.mBluetoothStateChangeReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED") && DeviceControl.this.mDeviceService != null) {
                        // A missing extra yields -1, which matches neither branch below, so the
                        // broadcast is ignored.
                        int blueState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                        // On the branch logged as bluetooth on, the reconnect is posted to run
                        // 2000 ms later, so the delivering main thread is not blocked.
                        if (blueState == BluetoothAdapter.STATE_ON) {
                            MyLog.v(DeviceControl.this.TAG, "bluetooth on.");
                            Toast.makeText(context, "Bluetooth on", Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (DeviceControl.this.mDeviceService != null) {
                                        DeviceControl.this.mDeviceService.reconnectDevice();
                                    }
                                }
                            }, 2000);
                        } else if (blueState == BluetoothAdapter.STATE_OFF) {
                            // Turning the adapter off drops the BLE link at once, without the
                            // delay used when it turns on.
                            MyLog.v(DeviceControl.this.TAG, "bluetooth off.");
                            Toast.makeText(context, "Bluetooth off", Toast.LENGTH_SHORT).show();
                            DeviceControl.this.mDeviceService.getBleManager().disconnectBle();
                        }
                    }
                }
            };
            context.registerReceiver(this.mBluetoothStateChangeReceiver, intentFilter);
        }
    }

    /**
     * Clearing the field makes a second call do nothing. Calling unregisterReceiver again would
     * throw IllegalArgumentException for a receiver that is no longer registered.
     */
    public void unRregisterBluetoothStateChangeReceiver(Context context) {
        if (context != null && this.mBluetoothStateChangeReceiver != null) {
            context.unregisterReceiver(this.mBluetoothStateChangeReceiver);
            this.mBluetoothStateChangeReceiver = null;
        }
    }
}
