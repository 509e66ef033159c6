/*
 * Extends the Unity player Activity and mirrors each lifecycle, state, configuration and input
 * callback to an ActivityProxyObjectHelper, which fans them out to the manifest-declared proxies.
 * The helper is built and scanned in onCreate after super.onCreate, and every later callback uses
 * the _proxyHelper set there. Back and key-down events reach the proxies first; the base handling
 * runs only when none claims them.
 */
package com.dradavex.unitygame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public class MasterPlayerActivity extends UnityPlayerActivity
{
    private ActivityProxyObjectHelper _proxyHelper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super runs first, so proxies receive onCreate once the Unity player Activity has
		// finished its own setup.
		super.onCreate(savedInstanceState);
        try {
    	_proxyHelper = new ActivityProxyObjectHelper(this);
	        _proxyHelper.onCreate(savedInstanceState);
        }
        catch (Exception ex) {
            Log.i("MasterActivity", "Failed to create proxyHelper: " + ex.getMessage());
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_proxyHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_proxyHelper.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		_proxyHelper.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		_proxyHelper.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_proxyHelper.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		_proxyHelper.onRestart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_proxyHelper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_proxyHelper.onResume();
	}
	
    @Override
    public void onBackPressed()
    {
        // The proxies are notified first; the default back handling runs only if none handled it.
        if (!_proxyHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Proxies run before super here, unlike the other callbacks, so their entries are already
		// in outState when the base class adds its own.
		_proxyHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		_proxyHelper.onRestoreInstanceState(state);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_proxyHelper.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A consumed key skips super; e.g. a proxy returning true for KEYCODE_BACK stops Unity's
		// own key-down handling for that event.
		if (_proxyHelper.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
