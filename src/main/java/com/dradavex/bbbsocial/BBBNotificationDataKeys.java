/*
 * Column names for the notification table, also used as intent extra keys. A stored row and an
 * alarm intent therefore carry the same fields under the same names.
 */
package com.dradavex.bbbsocial;

import android.provider.BaseColumns;

public final class BBBNotificationDataKeys implements BaseColumns {
    
    public static final String ID_KEY = "id";
    public static final String STRING_ID_KEY = "s_id";
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String TICKER_KEY = "ticker";
    public static final String COLOR_KEY = "color";
    public static final String SOUND_KEY = "sound";
    public static final String VIBRATE_KEY = "vibrate";
    public static final String LIGHTS_KEY = "lights";
    public static final String l_ICON_KEY = "l_icon";
    public static final String S_ICON_KEY = "s_icon";
    
    /**
     * The time is a table column only: the scheduler hands it to AlarmManager and does not put it
     * in the intent as an extra.
     */
    public static final String TIME_KEY = "time";
    public static final String BUNDLE_KEY = "bundle";

}
