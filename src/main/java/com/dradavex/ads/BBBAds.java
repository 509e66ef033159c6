/*
 * Keeps one process-wide instance holding the activity, its application context, a layout and a GL
 * surface, all set by init, and forwards ad, deep-link, news-flash and report events to the Unity
 * object "UnityAdManager" through UnitySendMessage. Most payloads join their fields with "&". init
 * must run before any getter or queueEvent. After close, mAds is null, so those methods throw
 * NullPointerException until init runs again.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BBBAds {
  /**
   * Created on the first init and reused by later calls; set back to null by close.
   */
  private static BBBAds mAds;
  private Activity  mActivity;
  private Context   mContext;
  private RelativeLayout mLayout;
  private GLSurfaceView mSurface;

  // Init
  static public synchronized void init(Activity activity, RelativeLayout layout, GLSurfaceView surface){
    // A repeated init keeps the same instance and overwrites all four fields. The stored context
    // is the application context, not the activity.
    if (mAds == null) {
      mAds = new BBBAds();
    }
    mAds.mActivity = activity;
    mAds.mContext = activity.getApplicationContext();
    mAds.mLayout = layout;
    mAds.mSurface = surface;
  }

  static public synchronized void close(){
    // Clears the references and then the instance itself; a later init creates a new one.
    mAds.mActivity = null;
    mAds.mContext = null;
    mAds.mLayout = null;
    mAds.mSurface = null;
    mAds = null;
  }

  static public BBBAds getInstance() {
    return mAds;
  }
  
  static public Activity getActivity() {
    return mAds.mActivity;
  }
  static public Context getContext() {
    return mAds.mContext;
  }
  static public RelativeLayout getLayout() {
    return mAds.mLayout;
  }
  static public GLSurfaceView getSurface() {
    return mAds.mSurface;
  }
  
  static public void queueEvent(Runnable r) {
    // GLSurfaceView.queueEvent runs r on the renderer thread; without a surface, r is dropped and
    // a warning is logged.
    if (mAds.mSurface != null) {
      mAds.mSurface.queueEvent(r);
    } else {
      Log.w("BBBAds", "No surface set, Runnable will be dropped");
    }
  }

  // Unity Callbacks
  static public void sendTapjoyPoints(int points) {
    // Points are sent as a decimal string.
    UnityPlayer.UnitySendMessage("UnityAdManager", "sendTapjoyPoints", Integer.toString(points));
  }
  static public void mediationFailed() {
    UnityPlayer.UnitySendMessage("UnityAdManager", "mediationFailed", "");
  }
  
  static public void mediationSucceeded() {
    UnityPlayer.UnitySendMessage("UnityAdManager", "mediationSucceeded", "");
  }
  
  static public void adDidDismiss(String placement, String network) {
    // Fields are joined with '&' in a fixed order. For example, placement "P" and network "N" give
    // "P&N", and adding details "D" gives "P&N&D".
    UnityPlayer.UnitySendMessage("UnityAdManager", "adDidDismiss", placement +"&"+ network);
  }
  
  static public void adDidFailLoad(String placement, String network, String details) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFailLoad", placement + "&" + network + "&" + details);
  }
  
  static public void adDidFailShow(String placement, String network, String details) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFailShow", placement + "&" + network + "&" + details);
  }
  
  static public void adDidShow(String placement, String network) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "adDidShow", placement + "&" + network);
  }
  
  static public void adDidLoad(String placement, String network) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "adDidLoad", placement + "&" + network);
  }
  
  static public void adWasClicked(String placement, String network, String details) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "adWasClicked", placement + "&" + network + "&" + details);
  }

  static public void sendDeepLinkMsg(String action, String data) {
    // On success the message is {"action": action, "params": parsed data}. If data is not valid
    // JSON, the parse fails before either field is added, the error is logged, and "{}" is still
    // sent.
    JSONObject jsonObject = new JSONObject();
    try {
      JSONObject jp = new JSONObject( data );
      jsonObject.accumulate("action", action);
      jsonObject.accumulate("params", jp);
    } catch (JSONException e) {
      Log.e("BBBAds BBBDeepLink:", "error: " + e.getMessage());
    }

    UnityPlayer.UnitySendMessage("UnityAdManager", "sendDeepLinkMsg", jsonObject.toString());
  }

  static public void newsFlashJsonDataDownloaded(String json){
    // The JSON text is passed on unchanged.
    UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataDownloaded", json);
  }

  static public void newsFlashJsonDataFailed(String placement, String details) {
    UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataFailed", placement + "&" + details);
    
  }

  static public void newsFlashImageDataDownloaded(String name,int id) {
    // Only name is sent; id is not part of the payload.
    UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataDownloaded",name);
  }

  static public void newsFlashImageDataFailed(String placement, int id, String details) {
    // id is not part of the payload. Only placement and details are sent.
    UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataFailed", placement + "&" + details);
  }

  static public void newsFlashImageDataDownloadComplete(String key){
    // The Unity method called is "imageDataDownloadComplete", not this method's own name.
    UnityPlayer.UnitySendMessage("UnityAdManager","imageDataDownloadComplete",key) ;
  }
  
  static public void sendReport(String type, String key, String msg) {
	  // Sends "type&key&msg"; for example type "T", key "K" and msg "M" give "T&K&M".
	  UnityPlayer.UnitySendMessage("UnityAdManager", "sendReport", type + "&" + key + "&" + msg);
  }
}
