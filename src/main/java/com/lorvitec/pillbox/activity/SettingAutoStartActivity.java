/*
 * Shows a guide for allowing the app to start automatically, then sends the user to the matching
 * system screen. init fills the three step texts with brand-specific strings for two phone brands.
 * The button handler then clears the IS_SETTING_AUTOSTART flag in the static preferences held by
 * BoxStartActivity. Finally it opens the vendor's auto-start or security screen, or the general
 * settings screen, and closes this guide.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;

/**
 * 应用没有能够自动启动的需要进行设置权限
 *
 */

public class SettingAutoStartActivity extends Activity implements View.OnClickListener{

    private TextView tv_step1;
    private TextView tv_step2;
    private TextView tv_step3;

    private Button bt_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_auto_start);

        init();
    }

    private void init(){
        tv_step1 = (TextView) findViewById(R.id.tv_step_1);
        tv_step2 = (TextView) findViewById(R.id.tv_step_2);
        tv_step3 = (TextView) findViewById(R.id.tv_step_3);
        // When neither brand matches, the step texts keep whatever the layout defines.
        if(Build.BRAND.equals("Xiaomi") ){ // 小米
            tv_step3.setText(R.string.step_open_auto_start_xiaomi);
            tv_step2.setText(R.string.step_select_auto_start_xiaomi);
            tv_step1.setText(R.string.step_open_authorization_manager_xiaomi);

        }else if(Build.BRAND.equals("Meizu") ){ //魅族
            tv_step3.setText(R.string.step_open_auto_start_meizu);
            tv_step2.setText(R.string.step_select_auto_start_meizu);
            tv_step1.setText(R.string.step_open_authorization_manager_meizu);

        }
        bt_setting = (Button) findViewById(R.id.bt_setting);
        bt_setting.setOnClickListener(this);
    }

    /**
     * 打开授权管理界面
     */
    private void openAutoStartManagementActivity(){
        // An empty package means no explicit component. cls then stays the generic settings
        // action, so the intent resolves by action alone.
        String packa = "";
        String cls = Settings.ACTION_SETTINGS;
        if(Build.BRAND.equals("Xiaomi") ){ // 小米
            packa = "com.miui.securitycenter";
            cls = "com.miui.permcenter.autostart.AutoStartManagementActivity";

        }else if(Build.BRAND.equals("Meizu") ){ //魅族
            packa = "com.meizu.safe";
            cls = "com.meizu.safe.SecurityCenterActivity";
        }

        // The explicit component opens the vendor's security screen, chosen by the same brand
        // checks as in init(); other brands get the phone's settings.
        Intent intent = new Intent(cls);

        // Only the two recognised brands get a component. For them, cls is used both as the action
        // string and as the target class name.
        if(!packa.equals("")){
            intent.setComponent(new ComponentName(packa, cls));
        }
        startActivity(intent);
        // Finishing removes the guide from the back stack, so returning from the settings screen
        // does not show it again.
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bt_setting) {
            SharedPreferences.Editor editor = BoxStartActivity.sp.edit();
            // Storing false with commit writes the flag synchronously before this activity
            // navigates away and finishes.
            editor.putBoolean("IS_SETTING_AUTOSTART",false);
            editor.commit();
            //跳转到自动启动设置界面
            openAutoStartManagementActivity();
        }
    }
}
