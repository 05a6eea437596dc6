/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), an analytics service that no
 * registry serves: the two calls the app makes, which only log the page going to the foreground
 * and back. Nothing is collected or sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}
