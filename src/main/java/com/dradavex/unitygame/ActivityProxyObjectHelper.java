/*
 * Finds proxy classes declared in the app manifest's meta-data and forwards Activity lifecycle and
 * input callbacks to their static methods through reflection. onCreate must run first. It scans
 * each meta-data entry whose string value equals "UnityPlayerActivityProxy" ignoring case, loads
 * the class named by the key and keeps it in a list. Every later callback walks that list in the
 * order found. A proxy defines only the public static methods it wants; a missing method or a
 * thrown exception is swallowed, so the other proxies still run.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityProxyObjectHelper {
	protected static final String TAG = "MasterActivityProxyHelper";
	
	public final static String metaDataValue = "UnityPlayerActivityProxy";
	
    private Activity _context;
    /**
     * Filled only by onCreate; every forwarder iterates this list.
     */
    private List<Class<?>> _proxyClasses = new ArrayList<Class<?>>();

	/** Constructor */
    public ActivityProxyObjectHelper(Activity context) {    	
    	_context = context;
    }
	
	protected void onCreate(Bundle savedInstanceState) {
        try
        {
            ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The loop then throws, lands in the
            // NullPointerException handler below and leaves the list empty.
            for (String key : ai.metaData.keySet()) {
            	try {
            		Object val = ai.metaData.get(key);
            		if (val instanceof String && ((String)val).equalsIgnoreCase(metaDataValue)) {
            			try {
            				// The meta-data key must be a fully qualified class name, e.g. key
            				// "com.example.MyProxy" with value "UnityPlayerActivityProxy".
            				Class<?> proxyClass = Class.forName(key);
            				_proxyClasses.add(proxyClass);
            				Log.i("MasterActivity", "found Activity proxy class: " + proxyClass);
            			}
            			catch (ClassNotFoundException ex) {
            				Log.e("MasterActivity", "no proxy class found for " + key);
            			}
            		}
            	}
            	catch (Exception ex) {}
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        	Log.e("MasterActivity", "Failed to load meta-data, NameNotFound: " + ex.getMessage());
        }
        catch (NullPointerException ex)
        {
        	Log.e("MasterActivity", "Failed to load meta-data, NullPointer: " + ex.getMessage());
        }
        
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			// The form that also receives the Activity is tried first. If its lookup or call
    			// fails, the Bundle-only form is tried instead.
    			Method method = proxyClass.getMethod("onCreate", Bundle.class, Activity.class);
    			method.invoke(null, savedInstanceState, _context);
    		}
    		catch (Exception ex) {
    			try {
    				Method method = proxyClass.getMethod("onCreate", Bundle.class);
    				method.invoke(null, savedInstanceState);
    			}
    			catch (Exception ex2) {}
    		}
    	}
	}
	
	/**
	 * getMethod finds only public methods, and invoking with a null target works only for static
	 * ones; an instance method throws here and is skipped.
	 */
	protected void onNewIntent(Intent intent) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onNewIntent", Intent.class);
    			method.invoke(null, intent);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			// The parameters must be declared as primitive int to match these int.class
    			// lookups.
    			Method method = proxyClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
    			method.invoke(null, requestCode, resultCode, data);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	protected void onStart() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onStart");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	protected void onStop() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onStop");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	protected void onDestroy() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onDestroy");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	protected void onRestart() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onRestart");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	public void onPause() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onPause");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	public void onResume() {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onResume");
    			method.invoke(null);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	/**
	 * Every proxy is notified; the press counts as handled if any of them returns true.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onBackPressed");
    			// Boolean.TRUE.equals treats a void, null or non-Boolean return as not handled.
    			// The |= keeps looping, so every proxy sees the press even after one claims it.
    			handled |= Boolean.TRUE.equals(method.invoke(null));
    		}
    		catch (Exception ex) {}
    	}
		return handled;
	}
	
	public void onSaveInstanceState(Bundle outState) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onSaveInstanceState", Bundle.class);
    			method.invoke(null, outState);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	public void onRestoreInstanceState(Bundle state) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onRestoreInstanceState", Bundle.class);
    			method.invoke(null, state);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onConfigurationChanged", Configuration.class);
    			method.invoke(null, newConfig);
    		}
    		catch (Exception ex) {}
    	}
	}
	
	/**
	 * Unlike onBackPressed, this stops at the first proxy returning true, so later proxies never
	 * see that key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	for (Class<?> proxyClass : _proxyClasses) {
    		try {
    			Method method = proxyClass.getMethod("onKeyDown", int.class, KeyEvent.class);
    			// A null or non-Boolean return throws on the cast or unboxing inside the try and
    			// counts as not handled.
    			Boolean result = (Boolean)method.invoke(null, keyCode, event);
    			if (result) {
    				return true;
    			}
    		}
    		catch (Exception ex) {}
    	}
		return false;
	}
}
