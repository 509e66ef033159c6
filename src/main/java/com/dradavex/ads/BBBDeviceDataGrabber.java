/*
 * Reads device and app details and returns each one URL-encoded with UTF-8, ready for a query
 * string. When a value is missing or encoding fails, a getter returns a fallback instead:
 * "unknown" in most cases, and a fixed all-zero ID for the advertising ID. The getters rely on
 * BBBAds.getContext() or on Build fields, and log each value at debug or verbose level.
 * getUserLocation returns fixed text.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.URLEncoder;

public class BBBDeviceDataGrabber {

    private static String LOG_TAG = "BBBDeviceDataGrabber";

    public static String getAndroidID() {
        // ANDROID_ID can be null; that case and any encoding error both fall through to "unknown".
        String id = Settings.Secure.getString(BBBAds.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            try {
                BBBLogger.log(4, LOG_TAG, "Android ID: " + id);
                return URLEncoder.encode(id, "UTF-8");
            } catch (Exception e) {
                // Do nothing
            }
        }
        BBBLogger.log(4, LOG_TAG, "Android ID: unknown");
        return "unknown";
    }

    public static String getAndroidAdvertisingID() {

        // Returned whenever the lookup below fails or yields nothing.
        String fallbackID = "00000000-0000-0000-0000-000000000000";
        try {
            // Looked up by reflection so the game works without the play services lib
            Object adIdInfo;
            // Resolved by reflection, so a missing class or method, or any exception from the
            // call, lands in the catch and yields the fallback. The static method is invoked with
            // a null target.
            adIdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getDeclaredMethod("getAdvertisingIdInfo", new Class[] {Context.class}).invoke(null, new Object[] {BBBAds.getContext()});
            if (adIdInfo != null) {
                Object id = adIdInfo.getClass().getDeclaredMethod("getId").invoke(adIdInfo);
                BBBLogger.log(3, LOG_TAG, "Android Ad ID: " + id);
                // A null id makes encode throw, which also yields the fallback.
                return URLEncoder.encode((String)id, "UTF-8");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
        }
        BBBLogger.log(3, LOG_TAG, "Android Ad ID: " + fallbackID);
        return fallbackID;
    }

    public static String getGameVersionName() {
        String name = "unknown";
        try {
            // Flags 0 requests basic package info; a missing package or a null versionName throws
            // and yields "unknown".
            PackageInfo pInfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
            BBBLogger.log(4, LOG_TAG, "Game Version Name: " + pInfo.versionName);
            return URLEncoder.encode(pInfo.versionName, "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }
        BBBLogger.log(4, LOG_TAG, "Game Version Name: unknown");
        return name;
    }

    public static String getGameVersionCode() {
        String code = "unknown";
        try {
            PackageInfo pInfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
            BBBLogger.log(4, LOG_TAG, "Game Version Code: " + pInfo.versionCode);
            // versionCode is an int and is turned into text before encoding; for example, 42
            // becomes "42".
            return URLEncoder.encode(Integer.toString(pInfo.versionCode), "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }
        BBBLogger.log(4, LOG_TAG, "Game Version Code: unknown");
        return code;
    }

    public static String getOSVersion() {
        try {
            BBBLogger.log(4, LOG_TAG, "Game OS Version: " + Build.VERSION.RELEASE);
            // Encoding keeps letters, digits and dots, so a release such as 13 or 4.4.2 passes
            // unchanged.
            return URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }
        BBBLogger.log(4, LOG_TAG, "Game OS Version: unknown");
        return "unknown";
    }

    public static String getDevice() {
        try {
            BBBLogger.log(4, LOG_TAG, "device: " + Build.DEVICE);
            return URLEncoder.encode(Build.DEVICE, "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }
        BBBLogger.log(4, LOG_TAG, "device: unknown");
        return "unknown";
    }

    public static String getModel() {
        try {
            BBBLogger.log(4, LOG_TAG, "model: " + Build.MODEL);
            // Spaces become +, so a model named Model X is returned as Model+X.
            return URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception e) {
            // Do nothing
        }
        BBBLogger.log(4, LOG_TAG, "model: unknown");
        return "unknown";
    }

    public static String getUserLocation() {
        // Fixed text, not encoded, returned on every call.
        return "not_yet_implemented";
    }
}
