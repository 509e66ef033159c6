/*
 * Wraps an Activity and its application context to give callers device and app facts: storage
 * paths, package name and version, locale, the Android ID and the advertising ID. It also stores
 * key-value pairs in SharedPreferences and opens web pages. The constructor stores itself in a
 * static field, so GetInstance returns the most recently built object, or null before any is
 * built. The advertising ID lives in a static cache, filled either by a background lookup
 * (fetchGoogleAdvertisingId) or by the first getCachedGoogleAdvertisingId call.
 */
package com.dradavex.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class PlatformAndroid
{
    /**
     * Overwritten by every constructor call, so a later instance replaces an earlier one here.
     */
    protected static PlatformAndroid mInstance;
    protected final Context mContext;
    protected final Activity mActivity;
    protected final String APP_TAG = "PlatformAndroid";
    
    public PlatformAndroid(Activity activity) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mInstance = this;
    }
    
    public static PlatformAndroid GetInstance() {
        return mInstance;
    }
    
    public Context getContext() {
        return mContext;
    }
    
    public Activity getActivity() {
        if (mActivity != null) {
            return mActivity;
        }
        return (Activity)mContext;
    }
    
    /**
     * Static so the background task and every instance share one value; null means no lookup has
     * finished yet.
     */
    protected static String mGoogleAdId = null;
    
    /**
     * If nothing is cached, the lookup runs on the calling thread. A failed lookup returns the
     * preset default rather than null, so that result is cached too and is not retried.
     */
    public String getCachedGoogleAdvertisingId() {
        if (mGoogleAdId == null) {
            mGoogleAdId = getGoogleAdvertisingId(getContext());
        }
        return mGoogleAdId;
    }
    
    public static void fetchGoogleAdvertisingId(Context context) {
        // AsyncTask runs doInBackground off the main thread; the result reaches the static cache
        // through setGoogleAdvertisingId.
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                PlatformAndroid.setGoogleAdvertisingId(PlatformAndroid.getGoogleAdvertisingId(params[0]));
                return null;
            }
        }.execute(context);
    }
    
    protected static void setGoogleAdvertisingId(String gaid) {
        mGoogleAdId = gaid;
    }
    
    /**
     * Reflection lets this load and run without the Play services ads library on the classpath. A
     * missing class or method, or an exception from either call, is caught and leaves result at
     * its preset default.
     */
    protected static String getGoogleAdvertisingId(Context context) {
        String result = "00000000-0000-0000-0000-000000000000";
        try {
            Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = AdvertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
            if ( method == null ) { throw new Exception(); }
            // getAdvertisingIdInfo is static, so invoke ignores the receiver argument.
            Object adInfo = method.invoke(AdvertisingIdClient, context);
            if ( adInfo == null ) { throw new Exception(); }
            method = adInfo.getClass().getMethod("getId");
            if ( method == null ) { throw new Exception(); }
            result = (String)method.invoke(adInfo);
        } catch (Exception e) {
        }
        return result;
    }
    
    public String GetFilePath() {
        return getContext().getFilesDir().getAbsolutePath();
    }
    
    public String GetCachePath() {
        return getContext().getCacheDir().getAbsolutePath();
    }
    
    public String getApkPath() {
        return getContext().getApplicationInfo().sourceDir;
    }
    
    public String getAndroidID() {
        String androidID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null; callers get an empty string instead.
        return (androidID != null) ? androidID : "";
    }
    
    public String getPackage() {
        return getContext().getPackageName();
    }
    
    public boolean CreateParentDirs(String filepath) { 
        boolean result = false;
        try {
            File file = new File(filepath);
            // True if the parent already exists or mkdirs creates it with any missing ancestors;
            // for "/a/b/c.txt" this checks, and may create, "/a/b".
            result = file.getParentFile().exists() || file.getParentFile().mkdirs();
        } catch(SecurityException se) {
            Log.e(APP_TAG, "ERROR: Unable to create parent directories for '" + filepath + "'", se);
        }       
        return result;
    }
    
    /**
     * Returns the public Documents directory regardless of the argument, which appears only in the
     * log message; null is returned if access is denied.
     */
    public String GetDocumentFilePath(String filepath)
    {
        String result = null;
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            result = file.getAbsolutePath();
        } catch(SecurityException se) {
            Log.e(APP_TAG, "ERROR: Unable get document directories path for '" + filepath + "'", se);
        }       
        return result;
    }
    
    public String getVersion() {
        String version = "unknown";
        try {
            // versionName of this package; version keeps "unknown" if the package lookup throws.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0 ).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
        }
        return version;
    }
    
    public String GetCurrentLocaleLang() {
    	Locale defaultLocale = getContext().getResources().getConfiguration().locale;
    	// Three-letter ISO 639-2 code, for example "eng" for English.
    	return defaultLocale.getISO3Language();
    }
    
    /**
     * Opens the preferences file named by key in private mode (0). It clears the file and then
     * writes every pair, so afterwards the file holds exactly the contents of kvps.
     */
    public void writeSecureStorage(String key, Hashtable<String, String> kvps) {
        SharedPreferences sp = getContext().getSharedPreferences(key, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        Enumeration<String> sKeys = kvps.keys();
        while (sKeys.hasMoreElements()) {
            String k = sKeys.nextElement();
            String v = kvps.get(k);
            editor.putString(k, v);         
        }
        
        // commit writes synchronously, unlike apply.
        editor.commit();    
    }
    
    /**
     * Fills the caller's table in place; whatever it held before is dropped.
     */
    public void readSecureStorage(String key, Hashtable<String, String> kvps) {
        SharedPreferences sp = getContext().getSharedPreferences(key, 0);
        Map<String, ?> allPrefs = sp.getAll();
        kvps.clear();

        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String k = entry.getKey();
            // Non-string values stored in the same file by other code are skipped.
            if (!( entry.getValue() instanceof String )) {
                continue;
            }
            
            String v = (String)entry.getValue();      
            
            kvps.put(k, v);                             
        }   
    }
    
    public void launchWebpage(String webpageUrl) {
        try {
            Log.d(APP_TAG, "Launching web page '" + webpageUrl + "'");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl));
            // Starting from the Activity, not the application context, means no new-task flag is
            // needed.
            getActivity().startActivity(launchBrowser);
        } catch(ActivityNotFoundException anfe) {
            Log.e(APP_TAG, "ERROR: Unable to launch web page '" + webpageUrl + "'", anfe);
        }
    }
}
