/*
 * Activity that finishes itself as soon as it is created, so it shows nothing; the result of
 * isTaskRoot() is discarded.
 */
package com.bribevex.pillbox.lib.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        this.finish(); // And close it
    }
}
