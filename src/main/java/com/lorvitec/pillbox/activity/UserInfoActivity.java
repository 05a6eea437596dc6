/*
 * Shows and edits the signed-in user's profile, saves it to a server, and handles sign-out.
 * onCreate fills the fields from the "UserInfo" JSON cached in BoxStartActivity's shared
 * preferences or, when that cache is empty, from the server on a worker thread; showUserInfo then
 * copies the model into the text views. Row taps go through onClick to an editor activity opened
 * for result, and the static tag records which field was opened so onActivityResult can write the
 * returned text into the matching view. Each network action first logs in with the stored user
 * name and password to get an nztoken header, then posts its UI work back through handler.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentSettings;
import com.lorvitec.pillbox.fragment.dialogs.ProgressbarFragment;
import com.lorvitec.pillbox.model.UserInfoModel;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {

    /**
     * Set to true at the end of onCreate; nothing in this class sets it back to false.
     */
    public static boolean sUserInfoBack;
    private LinearLayout ll_avatar, ll_username, ll_idcard, ll_nickname, ll_sex,
            ll_birthday, ll_homephone, ll_telephone, ll_email, ll_height,
            ll_weight;
    private Button bt_logout;
    private TextView tv_username, tv_nickname, tv_sex, tv_birthday, tv_height,
            tv_weight, tv_telephone, tv_email, tv_idcard, tv_homephone;
    private Button mTitleLeftButton, mTitleRigthtButton;
    private TextView mTitleText;
    ImageView mAvater;
    /**
     * Name of the field whose editor onClick opened last. onActivityResult reads it to choose
     * which text view gets the returned value. It is static, so every instance shares it.
     */
    public static String tag;
    /**
     * Taken from BaseApplication in onCreate. An empty message 0 is sent to it after the stored
     * avatar is replaced or cleared. saveUserInfoToNet skips both steps when it is null.
     */
    private Handler mUpdateHeadAvaterHandler;
    /**
     * One HttpUtil serves every worker thread started here. Headers set for one request, such as
     * Authorization and nztoken, stay on it for later requests, and nztoken holds whatever the
     * most recent login returned.
     */
    HttpUtil httpUtil = new HttpUtil();
    FragmentSettings fs = new FragmentSettings();
    /**
     * Editor over BoxStartActivity.sp. It must be assigned before any worker thread here runs,
     * because those threads write the cache, avatar and logout resets through it.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread, where views and toasts may be touched.
     */
    Handler handler = new Handler();
    /**
     * Result of the last save. The save thread writes the server's "status" into it, or 0 when the
     * response can't be parsed. The delayed runnable reads it on the UI thread, and only 1 counts
     * as success.
     */
    public int statusCode = 1;
    protected UserInfoModel mUserInfoModel;
    protected ProgressbarFragment mProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_info);
        initView();
        // Obtained before getUserInfoFromNet can start, since that thread stores the fetched JSON
        // through mEditor.
        mEditor = BoxStartActivity.sp.edit();
        mUpdateHeadAvaterHandler = BaseApplication.app.getUpdateHeadAvater();

        bt_logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutOnClicked();
            }
        });
        mUserInfoModel = new UserInfoModel();
        // An empty cached "UserInfo" string means no profile has been fetched since the last
        // logout, so it is loaded from the network. Otherwise the cached JSON is parsed and shown
        // right away.
        if (BoxStartActivity.sp.getString("UserInfo", "").equals("")) {
            getUserInfoFromNet();
        } else {
            String jsonUserInfo = BoxStartActivity.sp.getString("UserInfo", "");
            mUserInfoModel.setDate(jsonUserInfo);
            showUserInfo();
        }
        // Only saveUserInfoToNet shows this dialog, and its listener is attached just below, so
        // the dialog always exists before Save can be tapped.
        mProDialog = new ProgressbarFragment();
        mTitleRigthtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /**
                 * The User tap the Save button,it will save the user information
                 * to the server
                 */
                saveUserInfoToNet();

            }
        });

        /** The Avatar as one part of UserInfo */
        Bitmap usr_avatar = geBitmapAvatarFromSP();
        // A null result, such as an empty stored avatar after logout, leaves the layout's default
        // image in place.
        if (usr_avatar != null) mAvater.setImageBitmap(usr_avatar);
        sUserInfoBack = true;
    }

    private void initView() {

        mTitleLeftButton = (Button)this.findViewById(R.id.bt_fragment_title_left);
        mTitleRigthtButton = (Button)this.findViewById(R.id.bt_fragment_title_right);
        mTitleText = (TextView)this.findViewById(R.id.tv_fragment_title_text);

        tv_username = (TextView)findViewById(R.id.tv_username);
        tv_nickname = (TextView)findViewById(R.id.tv_nickname);
        tv_sex = (TextView)findViewById(R.id.tv_sex);
        tv_birthday = (TextView)findViewById(R.id.tv_birthday);
        tv_height = (TextView)findViewById(R.id.tv_height);
        tv_weight = (TextView)findViewById(R.id.tv_weight);
        tv_telephone = (TextView)findViewById(R.id.tv_telephone);
        tv_email = (TextView)findViewById(R.id.tv_email);
        tv_idcard = (TextView)findViewById(R.id.tv_idcard);
        tv_homephone = (TextView)findViewById(R.id.tv_homephone);

        mAvater = (ImageView)findViewById(R.id.iv_avatar);
        ll_avatar = (LinearLayout)findViewById(R.id.ll_avatar);
        ll_username = (LinearLayout)findViewById(R.id.ll_username);
        ll_idcard = (LinearLayout)findViewById(R.id.ll_idcard);
        ll_nickname = (LinearLayout)findViewById(R.id.ll_nickname);
        ll_sex = (LinearLayout)findViewById(R.id.ll_sex);
        ll_birthday = (LinearLayout)findViewById(R.id.ll_birthday);
        ll_homephone = (LinearLayout)findViewById(R.id.ll_homephone);
        ll_telephone = (LinearLayout)findViewById(R.id.ll_telephone);
        ll_email = (LinearLayout)findViewById(R.id.ll_email);
        ll_height = (LinearLayout)findViewById(R.id.ll_height);
        ll_weight = (LinearLayout)findViewById(R.id.ll_weight);
        bt_logout = (Button)findViewById(R.id.bt_logout);

        // The left title button is hidden, and the right one is reused as the Save button wired up
        // in onCreate.
        mTitleLeftButton.setVisibility(View.INVISIBLE);
        mTitleRigthtButton.setText(getResources().getString(R.string.save));

        mTitleText.setText(getResources().getString(R.string.personal_information));
    }

    private void saveUserInfoToNet() {
        // When offline, only a toast is shown: no dialog and no thread are started.
        if (!NetUtil.checkNet(getApplicationContext())) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.tip_network_error), Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } else {
            // The dialog is shown before the thread starts. Both outcomes below, success or
            // failure, dismiss it on the UI thread.
            mProDialog.show(getFragmentManager(), "");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    /** Login Token */
                    String auth = httpUtil.getAuthorization(BoxStartActivity.sp.getString("USER_NAME",
                            ""), BoxStartActivity.sp.getString("PASSWORD", ""));
                    // Logging in again gives a fresh nztoken, so a token from an earlier session
                    // is never reused for the update.
                    httpUtil.setHeader("Authorization", auth);
                    httpUtil.sendPost(ConstantValue.url_login);
                    // Both a 200 status and a returned token are needed. Any other result goes to
                    // the else branch, which shows the save-failed toast.
                    if ((httpUtil.statusCode == 200) && (httpUtil.nztoken != null)) {
                        httpUtil.setHeader("nztoken", httpUtil.nztoken);
                        /** update user information */
                        Map<String, Object> request = new LinkedHashMap<String, Object>();
                        request.put("pname", tv_username.getText().toString());
                        request.put("email", tv_email.getText().toString());
                        request.put("mobilephone", tv_telephone.getText().toString());
                        request.put("idcard", tv_idcard.getText().toString());
                        request.put("homephone", tv_homephone.getText().toString());
                        // Text equal to the localized "man" string is sent as 1, and anything else
                        // as 2. This matches showUserInfo, which shows "woman" for 2 and "man" for
                        // every other value.
                        if (tv_sex.getText().toString().equals(getResources().getString(R.string.man))) {
                            request.put("sex", 1);
                        } else {
                            request.put("sex", 2);
                        }
                        request.put("nickname", tv_nickname.getText().toString());
                        request.put("birthday", tv_birthday.getText().toString());
                        MyLog.println(" madl birthday: " + tv_birthday.getText().toString());
                        request.put("height", tv_height.getText().toString());
                        request.put("weight", tv_weight.getText().toString());
                        // The verification code field is filled with the telephone text itself.
                        request.put("telphonecode", tv_telephone.getText().toString());// Validate
                        request.put("emailcode", "123");// Validate

                        StringBuffer str = new StringBuffer();
                        str.append(ConstantValue.url_userInfoUpdate + "?");
                        for (Map.Entry<String, Object> element : request.entrySet()) {
                            // Each value is turned into a string with String.valueOf and
                            // percent-encoded by Uri.encode. For example, pname "Ann Lee" becomes
                            // "pname=Ann%20Lee&" and sex 2 becomes "sex=2&".
                            str.append(element.getKey() + "=" + Uri.encode(String.valueOf(element.getValue())) + "&");
                        }
                        // The map always holds entries, so the string always ends in one "&", and
                        // this drops it.
                        String urlUserInfoUpdate = str.substring(0, str.length() - 1);

                        // ChoiceAvatarActivity.photo is non-null only after a new avatar was
                        // picked. In that case the image is written to a file and uploaded before
                        // the profile update is sent.
                        if (ChoiceAvatarActivity.photo != null) {
                            httpUtil.sendPostAvatar(ConstantValue.url_uploadingAvatar, Util
                                    .getFileFromBitmap(ChoiceAvatarActivity.photo, getFilesDir()
                                            .getPath()
                                            + "header.jpg"));
                            // Save img to sp
                            String imgStr = Util.getStringFromBitmap(ChoiceAvatarActivity.photo);
                            // The avatar is cached and listeners are told only when encoding gave
                            // a string and the notify handler exists, so a failed encoding keeps
                            // the old cached avatar.
                            if (imgStr != null && mUpdateHeadAvaterHandler != null) {
                                mEditor.putString("USER_AVATAR", imgStr);
                                mEditor.commit();
                                mUpdateHeadAvaterHandler.sendEmptyMessage(0);
                            }
                        }
                        // The update is a POST whose fields all travel in the URL query built
                        // above.
                        String jsonUpdateUserInfo = httpUtil.sendPost(urlUserInfoUpdate);
                        MyLog.println("jsonUpdateUserInfo:" + jsonUpdateUserInfo);
                        try {
                            JSONObject jasonObject = new JSONObject(jsonUpdateUserInfo);
                            // The cast needs "status" to be a JSON integer. A missing key, a value
                            // of another type, or a body that isn't JSON all end in the catch and
                            // count as failure.
                            statusCode = (Integer)jasonObject.get("status");
                        } catch (Exception e) {
                            statusCode = 0;
                            e.printStackTrace();
                        }
                        // The result toast and the dismissal of the dialog are delayed by 1000 ms
                        // and run on the UI thread, where statusCode is read.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (statusCode == 1) {
                                    mProDialog.dismiss();
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.tip_save_success),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    mProDialog.dismiss();
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.tip_save_Fail),
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, 1000);
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                mProDialog.dismiss();
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.tip_save_Fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void getUserInfoFromNet() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                /** Login Token */
                String auth = httpUtil.getAuthorization(BoxStartActivity.sp.getString("USER_NAME",
                        ""), BoxStartActivity.sp.getString("PASSWORD", ""));
                httpUtil.setHeader("Authorization", auth);
                httpUtil.sendPost(ConstantValue.url_login);
                // Only the token is checked here, not the HTTP status. If login gives no token,
                // nothing is fetched and the fields stay blank.
                if (httpUtil.nztoken != null) {
                    /** Get User Info */
                    httpUtil.setHeader("nztoken", httpUtil.nztoken);
                    String jsonUserInfo = httpUtil.sendGet(ConstantValue.url_userInfo);
                    // The raw response is cached before it is parsed, so the next onCreate reads
                    // it from preferences instead of calling the server.
                    mEditor.putString("UserInfo", jsonUserInfo);
                    mEditor.commit();
                    MyLog.println("jsonUserInfo:" + jsonUserInfo);
                    // The model is filled on the worker thread, and only the view updates are
                    // posted to the UI thread.
                    mUserInfoModel.setDate(jsonUserInfo);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showUserInfo();
                        }
                    });
                }
            }
        }).start();
    }

    private void showUserInfo() {

        tv_username.setText(mUserInfoModel.getUserName());
        tv_idcard.setText(mUserInfoModel.getUserID());
        tv_nickname.setText(mUserInfoModel.getNickname());
        // A sex value of 2 shows "woman", and any other value, including 1 or 0, shows "man".
        if (mUserInfoModel.getSex() == 2) {
            tv_sex.setText(getResources().getString(R.string.woman));
        } else {
            tv_sex.setText(getResources().getString(R.string.man));
        }
        // A birthday equal to the text "null" leaves the view unchanged instead of showing that
        // word.
        if (!mUserInfoModel.getBirthday().equals("null")) {
            tv_birthday.setText(mUserInfoModel.getBirthday());
        }
        tv_homephone.setText(mUserInfoModel.getHomephone());
        tv_email.setText(mUserInfoModel.getEmail());
        tv_height.setText(mUserInfoModel.getHeight());
        tv_weight.setText(mUserInfoModel.getWeight());

    }

    /**
     * The User tap the signOut button,it will delete user information from sp
     */
    private void logoutOnClicked() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                /** Login Token */
                String auth = httpUtil.getAuthorization(BoxStartActivity.sp.getString("USER_NAME",
                        ""), BoxStartActivity.sp.getString("PASSWORD", ""));
                httpUtil.setHeader("Authorization", auth);
                // This login exists only to get a token for the logout request below.
                httpUtil.sendPost(ConstantValue.url_login);
                /** Back login pager */
                FragmentSettings.isLogin = false;
                mEditor.putBoolean("isAutoLogin", false);

                // The server is told about the logout only when a token was obtained. The local
                // cleanup below runs either way.
                if (httpUtil.nztoken != null) {
                    /** Logout */
                    httpUtil.setHeader("nztoken", httpUtil.nztoken);
                    String jsonLogout = httpUtil.sendPost(ConstantValue.url_logout);
                    MyLog.println("jsonLogout:" + jsonLogout);
                }

                // Credentials, the avatar, the sync flags, the deleted-id list and the cached
                // profile are all reset and written with a single commit. This is why the next
                // onCreate fetches the profile from the network.
                mEditor.putString("USER_NAME", "");
                mEditor.putString("PASSWORD", "");
                mEditor.putString("USER_AVATAR", "");
                mEditor.putBoolean("isGetMedicines", false);
                mEditor.putBoolean("isGetRecord", false);
                mEditor.putBoolean("isGetReminder", false);
                mEditor.putBoolean("isGetUserMedicines", false);
                mEditor.putBoolean("isGetBoxStatus", false);
                mEditor.putString("delNetId", "");
                mEditor.putString("UserInfo", "");
                mEditor.commit();
                // Tells the avatar listener that the stored avatar is now empty.
                mUpdateHeadAvaterHandler.sendEmptyMessage(0);
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Runs on the UI thread. It resets the local database, calls
                        // DeviceControl.getInstance(), then returns to PillBoxActivity with
                        // CLEAR_TOP and a "logout" extra before finishing this activity.
                        PillBoxDatabaseHelper.getInstance(UserInfoActivity.this).reset();
                        DeviceControl.getInstance();
                        Intent intent = new Intent(UserInfoActivity.this, PillBoxActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("logout", true);
                        UserInfoActivity.this.startActivity(intent);
                        UserInfoActivity.this.finish();
                    }
                });
            }
        }).start();

    }

    private Bitmap geBitmapAvatarFromSP() {
        Bitmap usr_avatar = null;
        try {
            // Any exception thrown while decoding the stored string is swallowed, and null is
            // returned, which callers treat as "no avatar".
            usr_avatar = Util.getBitmapFromString(BoxStartActivity.sp.getString("USER_AVATAR",
                    ""));
            return usr_avatar;
        } catch (Exception e) {

        }
        return usr_avatar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An avatar result only shows the newly picked photo. Saving it to the server waits for
        // the Save button.
        if (resultCode == ChoiceAvatarActivity.RESULT_AVATAR) {
            if (ChoiceAvatarActivity.photo != null) mAvater
                    .setImageBitmap(ChoiceAvatarActivity.photo);
        }
        // Result code 100 comes back from the field editor, and its "updateinfo" extra is assumed
        // to be present. The text only changes on screen until Save is tapped.
        if (resultCode == 100) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String updateinfo = bundle.getString("updateinfo");

                // The tag set in onClick chooses the target view. Tags not listed here, such as
                // "avatar", change nothing.
                if (tag == "username") {
                    tv_username.setText(updateinfo);
                } else if (tag == "idcard") {
                    tv_idcard.setText(updateinfo);
                } else if (tag == "nickname") {
                    tv_nickname.setText(updateinfo);
                } else if (tag == "sex") {
                    tv_sex.setText(updateinfo);
                } else if (tag == "birthday") {
                    tv_birthday.setText(updateinfo);
                } else if (tag == "homephone") {
                    tv_homephone.setText(updateinfo);
                } else if (tag == "height") {
                    tv_height.setText(updateinfo);
                } else if (tag == "weight") {
                    tv_weight.setText(updateinfo);
                }
            }
        }
    }

    /**
     * Handles taps on the profile rows. The default intent opens UpdateUserInfoActivity, and only
     * the avatar row replaces it with ChoiceAvatarActivity.
     */
    public void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), UpdateUserInfoActivity.class);
        switch (v.getId()) {
            // Every row starts its editor with request code 0. onActivityResult tells them apart
            // by result code and tag, not by request code.
            case R.id.ll_avatar:
                intent = new Intent(getApplicationContext(), ChoiceAvatarActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.photos));
                tag = "avatar";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_username:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.user_name));
                // The current text is passed as "hint", so the editor starts from what is on
                // screen now.
                bundle.putString("hint", tv_username.getText().toString());
                tag = "username";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_nickname:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.nickname));
                bundle.putString("hint", tv_nickname.getText().toString());
                tag = "nickname";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_sex:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.sex));
                bundle.putString("hint", tv_sex.getText().toString());
                tag = "sex";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_birthday:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.birthday));
                bundle.putString("hint", tv_birthday.getText().toString());
                tag = "birthday";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_homephone:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.home_phone));
                bundle.putString("hint", tv_homephone.getText().toString());
                tag = "homephone";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_height:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.height));
                bundle.putString("hint", tv_height.getText().toString());
                tag = "height";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_weight:
                bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.weight));
                bundle.putString("hint", tv_weight.getText().toString());
                tag = "weight";
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            // Email has no editor: tapping it only shows a toast saying it can't be changed.
            case R.id.ll_email:
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.tip_can_not_be_modified), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                break;
            // No row taps reach these two: the layout only shows the id card and the telephone, and
            // the blood pressure reading below is a made-up sample, not the user's.
            case R.id.ll_idcard:
            case R.id.ll_telephone:
                // Reuses whatever token the last login left on the shared HttpUtil, without
                // logging in again first.
                httpUtil.setHeader("nztoken", httpUtil.nztoken);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Builds a one-element JSON array holding measureTime, formatted as
                        // yyyy-MM-dd HH:mm:ss in the device's time zone, plus systolic, diastolic
                        // and heartRate.
                        JSONArray jsonArray = new JSONArray();
                        JSONObject obj = new JSONObject();
                        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
                        String measureTime = dateFormat.format(currentTimeMillis);
                        try {
                            obj.put("measureTime", measureTime);
                            obj.put("systolic", 150);// 收缩压
                            obj.put("diastolic", 75);// 舒张压
                            obj.put("heartRate", 65);// 心率
                            jsonArray.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("", "" + ConstantValue.url_upload_bp);
                        Log.e("", "" + httpUtil.nztoken);
                        // The array is sent as the POST body to the blood-pressure upload URL, and
                        // the response is only logged.
                        String strResult = httpUtil
                                .sendPost(ConstantValue.url_upload_bp, jsonArray.toString());
                        MyLog.println(" madl >>> strResult : " + strResult);
                    }
                }).start();
                break;
            default:
                break;
        }
    }
}
