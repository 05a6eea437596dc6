package com.lorvitec.pillbox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.idsmanager.ssosublibrary.data.RPToken;

public class TokenReceiver extends BroadcastReceiver {

    private static final String TAG = "TokenReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the token-received broadcast is handled, and any other action is ignored.
        if ("com.idsmanager.rp.ACTION_TOKEN_RECEIVED".equals(action)) {
            // A missing "token" extra gives a null string here.
            String tokenString = intent.getStringExtra("token");
            RPToken.fromJson(tokenString);
        }
    }
}
