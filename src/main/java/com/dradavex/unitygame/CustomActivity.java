/*
 * A proxy class of the kind the helper loads. Its static lifecycle methods call BBBAds.init, the
 * matching BBBMediator hooks and BBBDeepLink.saveDeepLink for intent data URIs. The helper tries
 * the Activity-taking onCreate first, so the Bundle-only form runs only when that one fails.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;

import java.lang.reflect.Method;

public class CustomActivity {
	public static void onCreate(Bundle savedInstanceState, Activity activity) {
	    BBBAds.init(activity, null, null);
	    BBBMediator.onCreate();
	    
        // Covers the URI on the launching intent; intents delivered later arrive through
        // onNewIntent.
        if (activity.getIntent().getData() != null) {
            BBBDeepLink.saveDeepLink(activity.getIntent().getData());
        }
        
        try {
            // Looked up by name, so a build without that class still runs; any failure is only
            // logged.
            final Class<?> tapjoyClass = Class.forName("com.dradavex.ads.BBBTapjoy");
            final Method setGcmSenderMtd = tapjoyClass.getMethod("setGcmSender");
            setGcmSenderMtd.invoke(tapjoyClass);
        }
        catch (Exception ex) {
            Log.d("CustomActivity", "failed to init tapjoy push");
        }
	}
	
	public static void onCreate(Bundle savedInstanceState) {
	    Log.d("CustomActivity", "custom on create failed");
	}
	
	public static void onNewIntent(Intent intent) {
	    Log.d("CustomActivity", "onNewIntent");
	    if(intent.getData() != null) {
	        BBBDeepLink.saveDeepLink(intent.getData());
	    }
	}
	   
	public static void onStart() {
	    BBBMediator.onStart();
	}
	   
	public static void onPause() {
	    BBBMediator.onPause();
	}
	   
	public static void onResume() {
	    BBBMediator.onResume();
	}
	   
	public static void onStop() {
	    BBBMediator.onStop();
	}
	   
	public static void onDestroy() {
		BBBMediator.onDestroy();
	}
   
	/**
	 * The mediator's answer decides whether the default back handling is skipped.
	 */
	public static boolean onBackPressed() {
	    boolean handled = BBBMediator.onBackPressed();
	    return handled;
	}
}
