/*
 * Opens a full-screen activity that shows one URL in a JavaScript-enabled WebView. showWebview
 * stores the URL and application context in static fields, then starts the activity on the UI
 * thread. onCreate reads those fields when the activity is created. Back moves through the page
 * history first. When no history remains, it tears the view down and finishes.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The URL and the calling activity's context live in static fields because only the activity class is passed
 * to startActivity; a second call overwrites both.
 */
public class BBBWebViewActivity extends Activity {

    private static final String APP_TAG = "BBBSocial-WV";
    private WebView mWebView_;
    private static String URL = "";
    private static Context appContext = null;

    public static void showWebview(Activity _act, String _URL) {
        BBBNotifications.Log_(_act, "showWebview: " + _URL);
        URL = _URL;
        // appContext is used only for the debug check when logging.
        appContext = _act.getApplicationContext();
        final Activity activity = _act;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivity(new Intent(activity, BBBWebViewActivity.class));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BBBNotifications.Log_(appContext, "onCreate");
        mWebView_ = new WebView(this);
        // Timers are paused process-wide when a web view closes, so they are resumed for this one.
        mWebView_.resumeTimers();
        WebSettings settings = mWebView_.getSettings();
        settings.setJavaScriptEnabled(true);

        // The wide viewport combined with overview mode lays the page out at its own viewport
        // width and zooms out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // requestWindowFeature must be called before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(mWebView_);
        mWebView_.loadUrl(URL);
    }

    public void onBackPressed() {
        BBBNotifications.Log_(appContext, "onBackPressed");
        if (mWebView_ != null) {
            if (mWebView_.canGoBack()) {
                mWebView_.goBack();
            } else {
                mWebView_.clearHistory();
                mWebView_.clearCache( true );
                mWebView_.loadUrl( "about:blank" );
                mWebView_.freeMemory();
                mWebView_.pauseTimers();
                mWebView_.removeAllViews();
                mWebView_.destroy();

                // Nulling the field keeps onDestroy from destroying the view a second time.
                mWebView_ = null;
                // afterwards, the activity can be finished.
                finish();
            }
        } else {
        	 BBBNotifications.Log_(appContext, "No Webview??? Why Are we here?");
        	super.onBackPressed();
        	finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView_ != null) {
            mWebView_.destroy();
        }
        super.onDestroy();
    }
}
