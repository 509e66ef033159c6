/*
 * Filters log output by a static level and writes each message through the android Log method that
 * matches its level. setLevel also saves the level in private shared preferences; this class only
 * writes that value, so level starts at 1 until setLevel is called.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class BBBLogger {

    private static String LOG_TAG = "BBBLogger";

    private static int level = 1;

    public static void setLevel(int newLevel) {
        // The change notice prints only when the old level is at least 1 and the new value
        // differs.
        if (level >= 1) {
            if (newLevel != level) {
                Log.d(LOG_TAG, "Changing log level from " + level + " to level " + newLevel);
            }
        }
        SharedPreferences.Editor ed = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.loggerlevel", Context.MODE_PRIVATE).edit();
        ed.putInt("bbb.loggerlevel", newLevel);
        // commit writes synchronously before the new level takes effect.
        ed.commit();
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    // 1 = error, 2 = warning, 3 = debug, 4 and above = verbose
    public static void log(int desired, String TAG, String message) {
        // A message shows only when level is at least its own. Example: at level 3, log(2, ...)
        // goes to Log.w and log(4, ...) is dropped; desired values below 1 match no branch and are
        // never written.
        if (desired == 1 && level >= desired)
            Log.e(TAG, message);
        else if (desired == 2 && level >= desired)
            Log.w(TAG, message);
        else if (desired == 3 && level >= desired)
            Log.d(TAG, message);
        else if (desired >= 4 && level >= desired)
            Log.v(TAG, message);
    }
}
