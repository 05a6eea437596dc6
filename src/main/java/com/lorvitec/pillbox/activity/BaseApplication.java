/*
 * Process-wide holder for the current user name and tokens, the last device message, reminder and
 * fill lists, the current check point, and Handlers that screens register so other code can post
 * UI updates to them. onCreate publishes the instance in the static app field, initialises the SSO
 * library and database helper, and opens a greenDAO session on phillbox.db. It also starts every
 * list and handler as null, except strReminders, which begins as an empty set. The send methods
 * post only when a handler has been registered and return false otherwise, so callers can tell
 * whether anything received the message. A registered handler stays referenced until its setter is
 * called again.
 */
package com.lorvitec.pillbox.activity;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.idsmanager.ssosublibrary.RpSSOApi;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.util.MyLog;

import de.greenrobot.daoexample.DaoMaster;
import de.greenrobot.daoexample.DaoSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 存储药盒机当前用户，点位信息已经页面Loading信息
 */
public class BaseApplication extends Application {

    /**
     * Assigned in onCreate. Other classes, such as BoxStartActivity, reach the shared state
     * through it, so it is null before Application.onCreate runs.
     */
    public static BaseApplication app;
    /**药盒机当前用户名*/
    private String username;
    /**药盒机当前用户Token*/
    private String accessToken;
    /**药盒机当前用户RefreshToken*/
    private String refreshToken;
    /**药盒机DeviceControlMessage*/
    private DeviceControlMessage msg;

    /**
     * Null until setReminderList is given a list; readers must handle null.
     */
    private List<ParcelReminder> mReminderList;
    private List<Integer> okFillPillList;
    /**漏取药的点位列表*/
    private List<Byte> wrongEatPointList;
    /**当前点位信息*/
    private CheckPoint currCheckPoint;
    /**填药FragmentHandler*/
    private Handler fillPillHandler;
    /**更新药提醒handler*/
    private Handler updateReminderHandler;
    /**更新头像Handler*/
    private Handler updateHeadAvater;
    private Handler updateDosageBoxHandler;
    /**更新服药记录UI的Handler*/
    private Handler updateRecordUIHandler;
    private Handler toRemindPageHandler;
    private Handler loadDateFromFileHandler;

    /**
     * The only collection here that starts non-null, as an empty HashSet.
     */
    private Set<String> strReminders;

    private DaoSession daoSession;
    private DaoMaster daoMaster;
    private SQLiteDatabase db;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
    public DeviceControlMessage getMsg() {
        return msg;
    }

    public void setMsg(DeviceControlMessage msg) {
        this.msg = msg;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // SSO initialisation and the database helper run before any screen can read the session
        // fields.
        RpSSOApi.init(this);
        PillBoxDatabaseHelper.getInstance(this);
        // Opens a writable database synchronously during application start, so the DAO session
        // exists before the first activity is created.
        setupDatabase();
        // Fields already start as null; these assignments only make the initial state explicit.
        setReminderList(null);
        okFillPillList = null;
        wrongEatPointList = null;
        currCheckPoint = null;
        fillPillHandler = null;
        updateReminderHandler = null;
        updateHeadAvater = null;
        updateDosageBoxHandler = null;
        updateRecordUIHandler = null;
        toRemindPageHandler = null;
        loadDateFromFileHandler = null;
        strReminders = new HashSet<String>();
    }

    /**
     * 获取要填的药得list
     *
     * @return return the okFillPillList
     */
    public List<Integer> getOkFillPillList() {
        return okFillPillList;
    }

    /**
     * 设置要填的药的list
     *
     * @param okFillPillList the okFillPillList to set
     */
    public void setOkFillPillList(List<Integer> okFillPillList) {
        this.okFillPillList = okFillPillList;
    }

    public Handler getToRemindPageHandler() {
        return toRemindPageHandler;
    }

    public void setToRemindPageHandler(Handler toRemindPageHandler) {
        this.toRemindPageHandler = toRemindPageHandler;
    }

    public void setLoadDateFromFileHandler(Handler loadDateFromFileHandler) {
        // The handler's toString is called for logging before assignment, so passing null throws
        // NullPointerException. Unlike the other setters, this one cannot be used to clear its
        // handler.
        MyLog.println(" madl: >>>>>> 2 " + loadDateFromFileHandler.toString());
        this.loadDateFromFileHandler = loadDateFromFileHandler;
    }

    public Handler getLoadDateFromFileHandler() {
        return loadDateFromFileHandler;
    }

    public Handler getUpdateRecordUIHandler() {
        return updateRecordUIHandler;
    }

    public void setUpdateRecordUIHandler(Handler updateRecordUIHandler) {
        this.updateRecordUIHandler = updateRecordUIHandler;
    }

    /**
     * Returns whatever setUpdateDosageBoxHandler last stored, possibly null.
     */
    public Handler getUpdateDGosageBoxHandler() {
        return updateDosageBoxHandler;
    }

    /**
     * 向DosageBoxHandler发送消息
     *
     * @param msg 传递给handler的msg
     */
    public boolean sendUpdateDosageBoxHandler(Message msg) {
        if (updateDosageBoxHandler != null) {
            // A Message instance may be queued only once; sending one that is already in a queue
            // makes Android throw IllegalStateException.
            updateDosageBoxHandler.sendMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * 设置DosageBoxHandler的地方
     *
     * @param updateDosageBoxHandler
     */
    public void setUpdateDosageBoxHandler(Handler updateDosageBoxHandler) {
        this.updateDosageBoxHandler = updateDosageBoxHandler;
    }

    /**
     * 获取漏取药的点位信息
     *
     * @return the wrongEatPointList
     */
    public List<Byte> getWrongEatPointList() {
        return wrongEatPointList;
    }

    /**
     * 设置漏取药的点位信息
     *
     * @param wrongEatPointList the wrongEatPointList to set
     */
    public void setWrongEatPointList(List<Byte> wrongEatPointList) {
        this.wrongEatPointList = wrongEatPointList;
    }

    /**
     * 获取当前的点位信息
     *
     * @return the currCheckPoint
     */
    public CheckPoint getCurrCheckPoint() {
        return currCheckPoint;
    }

    /**
     * 设置当前的点位信息
     *
     * @param currCheckPoint the currCheckPoint to set
     */
    public void setCurrCheckPoint(CheckPoint currCheckPoint) {
        this.currCheckPoint = currCheckPoint;
    }

    public Handler getUpdateHeadAvater() {
        return updateHeadAvater;
    }

    public void setUpdateHeadAvater(Handler updateHeadAvater) {
        this.updateHeadAvater = updateHeadAvater;
    }

    public Handler getUpdateReminderHandler() {
        return updateReminderHandler;
    }

    /**
     * 更新提醒信息
     *
     * @param msg
     */
    public boolean sendUpdateReminderHandler(int msg) {
        if (updateReminderHandler != null) {
            // The int is used as the message's what code; no object or arguments travel with it.
            updateReminderHandler.sendEmptyMessage(msg);
            return true;
        }
        return false;
    }

    public void setUpdateReminderHandler(Handler updateReminderHandler) {
        this.updateReminderHandler = updateReminderHandler;
    }

    /**
     * 发送填药动画
     *
     * @param msg
     */
    public boolean sendFillPillHandler(int msg) {
        if (fillPillHandler != null) {
            // Returns true once the message is queued, not once the handler has processed it.
            fillPillHandler.sendEmptyMessage(msg);
            return true;
        }
        return false;
    }

    public void setFillPillHandler(Handler fillPillHandler) {
        this.fillPillHandler = fillPillHandler;
    }

    public List<ParcelReminder> getReminderList() {
        return mReminderList;
    }

    public void setReminderList(List<ParcelReminder> mReminderList) {
        this.mReminderList = mReminderList;
    }

    public Set<String> getStrReminders() {
        return strReminders;
    }

    public void setStrReminders(Set<String> strReminders) {
        // Replaces the set wholesale. Passing null makes later getStrReminders calls return null.
        this.strReminders = strReminders;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes, so
     * stored rows do not survive such an upgrade.
     */
    private void setupDatabase() {
        //获得GreenDao数据库操作对象
        // 通过 DaoMaster 的内部类 DevOpenHelper，你可以得到一个便利的 SQLiteOpenHelper 对象。
        //创建数据库 phillbox.db
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "phillbox.db", null);
        // 获取可写数据库
        db = helper.getWritableDatabase();
        // 获取Dao对象管理者
        daoMaster = new DaoMaster(db);
        // One session is created per process, and getDaoSession always hands out this same
        // instance.
        daoSession = daoMaster.newSession();
    }

}
