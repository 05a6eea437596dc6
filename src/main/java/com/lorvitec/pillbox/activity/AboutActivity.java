/*
 * Shows an about screen with the app version from the package manager, the device version and
 * serial number from DeviceControl's settings, fixed website and email text, and links to
 * disclaimer and privacy pages. onCreate loads the package info first, because init reads its
 * versionName. It then wires the clicks and sets the static sAboutBack flag. onClick either closes
 * the screen or opens one of the two statement pages.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;

/**
 * 关于页面，显示APP版本号、设备信息与相关声明
 */
public class AboutActivity extends Activity implements OnClickListener {

    private TextView tv_return, tv_title, tv_app_version, tv_websize, tv_emailCustomerService,
            tv_disclaimer, tv_technical_support, tv_privacy, tv_device_version,
            tv_device_serial_number;
    private LinearLayout ll_return;
    private PackageInfo mPackageInfo;
    /**
     * Public and static, so other classes can read it without holding this activity. It is set
     * true on each creation, and nothing in this class clears it.
     */
    public static boolean sAboutBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // This must run before init, since init writes mPackageInfo.versionName into the version
        // label.
        mPackageInfo = getPackageInfo();
        init();
        sAboutBack = true;
    }

    // 获取版本信息
    private PackageInfo getPackageInfo() {
        // 得到包管理器
        PackageManager packageManager = getPackageManager();
        PackageInfo info = null;
        try {
            // 获取本应用的包文件的信息
            info = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null if the package manager cannot find this package.
        return info;
    }

    private void init() {
        tv_title = (TextView) findViewById(R.id.tv_activity_title);
        tv_return = (TextView) findViewById(R.id.tv_activity_return);
        tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        tv_device_version = (TextView) findViewById(R.id.tv_device_version);
        tv_device_serial_number = (TextView) findViewById(R.id.tv_device_serial_number);
        tv_websize = (TextView) findViewById(R.id.tv_website);
        tv_emailCustomerService = (TextView) findViewById(R.id.tv_email_customer_service);
        tv_disclaimer = (TextView) findViewById(R.id.tv_disclaimer);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy);
        tv_technical_support = (TextView) findViewById(R.id.tv_technical_support);
        ll_return = (LinearLayout) findViewById(R.id.ll_activity_return);

        tv_title.setText(R.string.about);
        tv_return.setText(R.string.tv_return);
        tv_app_version.setText(mPackageInfo.versionName);
        tv_websize.setText("www.vendor.example");
        tv_emailCustomerService.setText("service@vendor.example");
        // This screen takes the device settings from the shared DeviceControl instance rather than
        // creating its own.
        DeviceSettings settings = DeviceControl.getInstance().getSettings();
        tv_device_version.setText(settings.getDeviceVersion());
        tv_device_serial_number.setText(settings.getDeviceSerialNumber());


        // Only these three views react to taps. The website, email and technical-support texts are
        // display-only.
        ll_return.setOnClickListener(this);
        tv_disclaimer.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_activity_return:
                finish();
                break;
            case R.id.tv_disclaimer:
                Intent intent = new Intent(this, DisclaimerActivity.class);
                startActivity(intent);
                break;
            // This case has no break, so it falls into default, which only breaks.
            case R.id.tv_privacy:
                Intent intent2 = new Intent(this, PrivacyPromiseActivity.class);
                startActivity(intent2);
            default:
                break;
        }
    }

}
