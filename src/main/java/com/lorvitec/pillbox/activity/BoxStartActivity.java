/*
 * Splash screen that starts a background token exchange, shows a scaled background, and after one
 * second routes to WelcomeActivity on first run or to PillBoxActivity otherwise. The token comes
 * from the launch URI's rpToken query value, which is itself parsed as JSON carrying an rpToken
 * field, and is saved under TOKEN in the "PillBox" preferences. Without such a URI, the saved
 * token is sent instead. GetToken posts the token off the main thread and, on a non-empty reply,
 * stores the returned username in BaseApplication and in preferences. Navigation does not wait for
 * that request to finish.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxStartActivity extends Activity {
    private LinearLayout ll_bg;
    private Handler handler;
    private Bitmap mBitmap;

    public static boolean isFromWelcome;
    /**
     * Static and reassigned on every onCreate; GetToken reads it when saving the user name.
     */
    public static SharedPreferences sp;
    HttpUtil httpUtil = new HttpUtil();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        sp = getSharedPreferences("PillBox", 0);

        try {
            setIntent(getIntent());
            Uri uri = getIntent().getData();
            if (uri != null && uri.getQueryParameter("rpToken") != null) {
                // 从启动链接中取出rpToken并保存
                String rpToken = uri.getQueryParameter("rpToken");
                // The query value must be a JSON object. Plain text such as abc throws
                // JSONException, which skips the token request entirely. The background and timer
                // below still run because they come after the try block.
                JSONObject json = new JSONObject(rpToken);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("TOKEN", json.getString("rpToken"));
                // commit writes synchronously, so the token is on disk before the request starts.
                editor.commit();
                GetToken getToken = new GetToken();
                getToken.execute(json.getString("rpToken"));
            } else {
                GetToken getToken = new GetToken();
                // Sends an empty string when no token was ever saved.
                getToken.execute(sp.getString("TOKEN", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //为ll_bg设置背景
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        mBitmap = Util.resizeImage(R.drawable.start_age_bg, Util.getContainerSize().x, Util.getContainerSize().y);
        BitmapDrawable bd = new BitmapDrawable(mBitmap);
        ll_bg.setBackground(bd);
        handler = new Handler();
        // Runs showMainPage after 1000 ms, whether or not GetToken has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMainPage();
            }
        }, 1000);

    }

    class GetToken extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Only the first argument is used; execute is always called with a single token.
            return httpUtil.HuaLingPostToken(strings[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // A null or empty reply leaves both the in-memory and stored user name unchanged.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A reply without a username field throws JSONException before either store,
                    // so nothing is saved.
                    BaseApplication.app.setUsername(object.getString("username"));
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("USER_NAME", object.getString("username"));
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void showMainPage() {
        DeviceControl deviceControl = new DeviceControl(this);
        DeviceSettings settings = deviceControl.getSettings();
        //判断是否是第一次运行程序
        if (settings.getLastName() == null) {
            Intent intent = new Intent(BoxStartActivity.this, WelcomeActivity.class);
            // Set only on the first-run path, and never reset in this class.
            isFromWelcome = true;
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(BoxStartActivity.this,
                    PillBoxActivity.class));
            finish();
        }
    }
}
