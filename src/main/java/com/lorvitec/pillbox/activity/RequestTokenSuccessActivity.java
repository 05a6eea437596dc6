/*
 * Starts a screen from any context with an access token and a refresh token as extras; the screen
 * itself only shows the about layout and does not read them.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvitec.ksopillbox.R;

public class RequestTokenSuccessActivity extends Activity{
    public static void open(Context mContext,String accessToken,String refreshToken){
        Intent intent=new Intent(mContext,RequestTokenSuccessActivity.class);
        intent.putExtra("accessToken",accessToken);
        intent.putExtra("refreshToken",refreshToken);
        // Needed because the given context may not be an activity, and starting from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
