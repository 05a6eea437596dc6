/*
 * Stand-in for the SSO sub-library's entry point (com.idsmanager.ssosublibrary), which no registry
 * serves: it only keeps the application context that the library's internals (unnamed/) read.
 */
package com.idsmanager.ssosublibrary;

import android.content.Context;

public class RpSSOApi {
    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
