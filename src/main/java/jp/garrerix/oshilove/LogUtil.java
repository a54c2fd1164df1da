/*
 * Writes debug messages under the tag "Avg" only in debug builds; release builds log nothing.
 */
package jp.garrerix.oshilove;

import android.util.Log;

public class LogUtil {
    static final String TAG = "Avg";

    public static void log(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
