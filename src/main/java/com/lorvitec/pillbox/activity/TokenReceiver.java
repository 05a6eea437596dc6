/*
 * Receives the token-received broadcast, parses the JSON in its "token" extra with RPToken, and
 * stores the resulting rpToken under TOKEN in the "PillBox" preferences.
 */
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
        // Comparing with the constant first means a broadcast with a null action simply does not
        // match.
        if ("com.idsmanager.rp.ACTION_TOKEN_RECEIVED".equals(action)) {
            String tokenString = intent.getStringExtra("token");
            // Kept where BoxStartActivity keeps the launch link's rpToken, which it posts at start.
            context.getSharedPreferences("PillBox", 0).edit()
                    .putString("TOKEN", RPToken.fromJson(tokenString).rpToken).commit();
        }
    }
}
