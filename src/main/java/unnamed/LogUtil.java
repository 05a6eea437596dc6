/*
 * Sends the package's messages to Android's debug log under the caller's tag.
 */
package unnamed;

import android.util.Log;

/**
 * The package's log.
 */
class LogUtil {

    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
