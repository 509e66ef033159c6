/*
 * Static bridge that a Unity activity calls for local notifications, push registration, toasts,
 * alerts and a web view. init must run first. It captures the current Unity activity, stores the
 * debug flag, opens the notification database and purges past rows. It then decides whether to
 * register with Google Cloud Messaging, based on the cached registration id, app version and
 * expiry in shared preferences. Each local notification becomes a broadcast PendingIntent to
 * BBBNotificationReceiver whose request code is the notification id; it is recorded in the
 * database and then set on AlarmManager. Registration and unregistration run in AsyncTasks that
 * write back to shared preferences and to the volatile token.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public class BBBNotifications {

    private static final String APP_TAG = "BBBNotifications";

    // Debugging helpers
    static public void Log_(Context context, String s) {
        if (isDebug(context)) {
            Log.d(APP_TAG, s);
        }
    }

    /**
     * Uses the in-memory flag set by init. Before init the flag is false, so nothing is logged.
     */
    private static void Log_(String s) {
    	if (debug) {
            Log.d(APP_TAG, s);
       }
    }

    public static boolean isDebug(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_TAG,
                Context.MODE_PRIVATE);
        return (prefs != null) ? prefs.getBoolean("is_debug", false) : false;
    }

    private static NotificationManager notificationManager_ = null;
    private static Activity unityActivity_ = null;
    private static BBBNotificationDbHelper mDbHelper_;
    private static String packageName_;
    private static String gameName_;
    private static boolean debug = false;
    /**
     * Written only through AppInForeground, which init calls with true.
     */
    public static boolean appInForeground = false;

    protected static GoogleCloudMessaging mGCM;
    private static int mAppVersion;
    private static SharedPreferences mSharedPrefs;

    /**
     * Volatile because the background registration task writes it while other threads read it
     * through getDeviceToken. An empty string means there is no token.
     */
    private static volatile String mREGID = "";
    private static String SENDER_ID = "";

    private static final String PROPERTY_REG_ID = "BBBNotificationsRegistrationId";
    private static final String PROPERTY_APP_VERSION = "BBBNotificationsAppVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "BBBNotificationsOnServerExpirationTimeMs";
    private static final String PROPERTY_SERVICE_ENABLED = "BBBNotificationsNotificationsEnabled";

    /**
     * Default lifespan (7 days) of a registration until it is considered
     * expired.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600
            * 24 * 7;

    /**
     * Requires UnityPlayer.currentActivity to be non-null: the first log argument dereferences it
     * even when debug is off. Every other entry point that checks unityActivity_ depends on this
     * call having run.
     */
    public static void init(String sender_id, boolean Debug) {
        unityActivity_ = UnityPlayer.currentActivity;
    	Log_("init ActivityName:" + unityActivity_.getClass().getName());
		mSharedPrefs = unityActivity_.getSharedPreferences(APP_TAG,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = mSharedPrefs.edit();
		edit.putBoolean("is_debug", Debug);
		// commit writes synchronously, so the flag is on disk before any receiver reads it through
		// isDebug.
		edit.commit();
	
    	debug = Debug;
    	SENDER_ID = sender_id;
    	Log_("init SENDER_ID: *" + SENDER_ID + "*");
		packageName_ = unityActivity_.getApplicationContext().getPackageName();
		Log_("init PackageName:" + packageName_);
    	notificationManager_ = (NotificationManager) unityActivity_.getSystemService(Context.NOTIFICATION_SERVICE);
    	mDbHelper_ = new BBBNotificationDbHelper( unityActivity_ );
    	mDbHelper_.CleanOutOldNotifications();
        
        AppInForeground(true);
        
        // Push setup is skipped entirely for a null or empty sender id, which leaves the token
        // empty.
        if( SENDER_ID != null && !SENDER_ID.isEmpty() )
    	{
    	    // Record the app version so a stale registration can be detected
    	    try {
    	      mAppVersion = unityActivity_.getPackageManager().getPackageInfo(packageName_, 0).versionCode;
    	    } catch (PackageManager.NameNotFoundException e) {
    	      throw new RuntimeException("Could not get package name: " + e);
    	    }

    	    mGCM = GoogleCloudMessaging.getInstance(unityActivity_);
    	    // The enabled flag defaults to true and is set false only by the unregister task.
    	    // After unregistering, a restart does not register again until
    	    // registerForRemoteNotifications is called.
    	    boolean enabled = mSharedPrefs.getBoolean(PROPERTY_SERVICE_ENABLED, true);
    	    if(enabled )
    	    {
	    	    String regId = mSharedPrefs.getString(PROPERTY_REG_ID, "");
	    	    // Three cases. With no stored id, it registers. With a stored id whose versionCode
	    	    // differs (a missing entry reads as Integer.MIN_VALUE) or whose expiry has passed
	    	    // (a missing entry reads as -1, so it always counts as passed), it registers
	    	    // again. Otherwise the stored id is reused as the token.
	    	    if (regId.length() == 0) {
	    	      Log_("Registration not found.");
	    	      // The token must be empty here because registerForRemoteNotifications treats a
	    	      // non-empty token as already registered and would not start the task.
	    	      mREGID = "";
	    	      registerForRemoteNotifications();
	    	    } else if (mSharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != mAppVersion
	    	        || System.currentTimeMillis() > mSharedPrefs.getLong(
	    	            PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)) {
	    	      Log_("App version changed or registration expired.");
	    	      mREGID = "";
	    	      registerForRemoteNotifications();
	    	    } else {
	    	      Log_("Registration found.");
	    	      mREGID = regId;
	    	    }
    	    }
    	}
    }

    /**
     * Unity-facing overload that uses the activity captured by init as the context. It does
     * nothing if init has not run.
     */
    public static void scheduleLocalNotification(int id, String stringId, long time, 
            String title, String message, String ticker, 
            boolean sound, boolean vibrate, boolean lights, 
            String large_icon, String small_icon, int color,
            String bundle) 
    {
    	if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize? scheduleLocalNotification");
            return ;
        } 
    	
    	scheduleLocalNotification(id, stringId, time, 
	                title, message,  ticker, 
	                sound, vibrate, lights, 
	                large_icon, small_icon, color, bundle,
	                unityActivity_ );
    }
    
    /**
     * Schedules one alarm, identified only by id, at time in epoch milliseconds on the RTC clock.
     * If a PendingIntent already exists for this id, it returns without touching the database.
     * Otherwise it builds the extras, records the row and sets the alarm.
     */
    public static void scheduleLocalNotification(int id, String stringId, long time, 
            String title, String message, String ticker, 
            boolean sound, boolean vibrate, boolean lights, 
            String large_icon, String small_icon, int color,
            String bundle,
    		Context context) 
    {
        Log_("scheduleLocalNotification: " + id + " : " + message + " @ " + new Date(time).toString());
        Intent intent = new Intent(context, BBBNotificationReceiver.class);

        // FLAG_NO_CREATE only looks up. PendingIntent matching ignores extras, so this bare intent
        // finds an earlier alarm with the same request code. A duplicate id is therefore dropped,
        // not replaced.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            Log_("Attempt to schedule notification of id = " + id + " but a alarm of that id already exists, aborting");
            // The same alarm already exists so just stop silently
            return;
        }

        intent.putExtra(BBBNotificationDataKeys.ID_KEY, id);
        intent.putExtra(BBBNotificationDataKeys.STRING_ID_KEY, stringId );
        intent.putExtra(BBBNotificationDataKeys.TITLE_KEY, title);
        intent.putExtra(BBBNotificationDataKeys.MESSAGE_KEY, message );
        intent.putExtra(BBBNotificationDataKeys.TICKER_KEY, ticker );
        intent.putExtra(BBBNotificationDataKeys.COLOR_KEY, color);
        intent.putExtra(BBBNotificationDataKeys.SOUND_KEY, sound);
        intent.putExtra(BBBNotificationDataKeys.VIBRATE_KEY, vibrate );
        intent.putExtra(BBBNotificationDataKeys.LIGHTS_KEY, lights );
        intent.putExtra(BBBNotificationDataKeys.l_ICON_KEY, large_icon );
        intent.putExtra(BBBNotificationDataKeys.S_ICON_KEY, small_icon );
        intent.putExtra(BBBNotificationDataKeys.BUNDLE_KEY, bundle );
        intent.putExtra("local", 1);
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with this request code, so the new extras
        // are the ones delivered.
        pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The helper ignores ids it already stores, so replays from RescheduleNotifications add no
        // duplicate rows.
        new BBBNotificationDbHelper( context ).RecordScheduledNotification(id, stringId, time, title, message, ticker, 
                sound, vibrate, lights, large_icon, small_icon, color, bundle);
        
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From API 19, set is inexact, so setExact keeps the requested time. RTC does not wake the
        // device, so on a sleeping device the broadcast is delivered once it wakes.
        if(Build.VERSION.SDK_INT >= 19)
            alarmManager.setExact(AlarmManager.RTC, time, pi);
        else
            alarmManager.set(AlarmManager.RTC, time, pi);
    }

    // Clears all recieved notifications that are still in the taskbar. 
    public static void clearAllRecievedLocalNotifications() {
        Log_("clearAllRecievedLocalNotifications");
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return ;
        }
        // Removes every notification this app has posted from the status bar. Scheduled alarms are
        // untouched.
        notificationManager_.cancelAll();
    }
    
    /**
     * Takes comma-separated ids and returns, comma-separated, those with no live PendingIntent.
     * For example, "3,5,9" with only 5 still pending gives "3,9". An empty input gives "". Before
     * init, or when any exception occurs, such as a non-numeric id, it returns null.
     */
    public static String GetFinishedNotificationList(String notificationIds)
    {
    	String finishedNotificationList = null;
    	
		if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
        } else {
        	try {
        		
        		if(notificationIds.length() == 0)
        		{
        			finishedNotificationList = "";
        		}
        		else
        		{
        			StringBuilder retString = new StringBuilder("");
		        	String[] splitNotifications = notificationIds.split(",");
		        	Intent int_intent = new Intent(unityActivity_, BBBNotificationReceiver.class);
		    		
		    		for(int i = 0; i < splitNotifications.length; i++)
		    		{
		    			// Same lookup as in scheduling: matching ignores extras, so only the
		    			// request code decides.
		    			PendingIntent pi = PendingIntent.getBroadcast(unityActivity_, Integer.parseInt(splitNotifications[i]), int_intent, PendingIntent.FLAG_NO_CREATE);
		    			if(pi == null)
		    			{
		    				//doesn't exist
		    				retString.append(splitNotifications[i] + ",");
		    			}
		    		}
		    		
		    		// Strips the trailing comma. When nothing was appended, the builder is empty
		    		// and the result is "".
		    		if(retString.length() > 1 && retString.charAt(retString.length() - 1 ) == ',')
		    			retString.deleteCharAt(retString.length() - 1);
		    		
		    		finishedNotificationList = retString.toString();
        		}
        	} catch (Exception e) {
        		Log.e(APP_TAG, "GetFinishedNotificationList: " + e.toString());
			}
        }
    	
    	return finishedNotificationList;
    }

    /**
     * Cancels the alarm first. It then cancels the PendingIntent itself, so later FLAG_NO_CREATE
     * lookups report the id as finished. Last it deletes the database row, so a later reschedule
     * pass cannot restore the notification.
     */
    public static void cancelFutureLocalNotification(int notificationId) {
        Log_("cancelFutureLocalNotification: " + notificationId);
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return ;
        }

        try {
	        Intent int_intent = new Intent(unityActivity_, BBBNotificationReceiver.class);
	        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for this id, or creates one
	        // when none exists, so cancel always gets a non-null target.
	        PendingIntent pi = PendingIntent.getBroadcast(unityActivity_, notificationId, int_intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // Remove from the alarm manager
	        AlarmManager alarmManager = (AlarmManager) unityActivity_.getSystemService( Context.ALARM_SERVICE );
	        alarmManager.cancel(pi);
	        pi.cancel();
	        
	        mDbHelper_.RemoveNotification(notificationId);
        } catch (Exception e) {
			Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
        }
    }

    public static void showToast(String dialog) {
        Log_("showToast: " + dialog);
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return ;
        }

        // The message is copied into a final local so the Runnable can capture it. The toast is
        // built on the UI thread.
        final String msg = dialog;
        unityActivity_.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(unityActivity_, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showAlert(String title, String dialog) {
        Log_("showAlert: " + title + " " + dialog);
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return ;
        }

        final String msg = dialog;
        final String msgTitle = title;
        // Shows a dialog whose single OK button only dismisses it. A touch outside the dialog does
        // not close it.
        unityActivity_.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog progAlert = new AlertDialog.Builder(unityActivity_)
                    .setTitle(msgTitle)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
                progAlert.setCanceledOnTouchOutside(false);
                progAlert.show();
            }
        });
    }

   	/**
   	 * Empty until a registration task succeeds or init finds a valid cached id. Unregistering
   	 * clears it.
   	 */
   	public static String getDeviceToken() {
    	return mREGID;
    }

   	public static void AppInForeground( boolean aInForeground )
   	{
        appInForeground = aInForeground;
    }
    
    /**
     * Returns true when a token already exists or a task was started; a started task has not
     * necessarily succeeded. Returns false with no sender id or before init.
     */
    public static boolean registerForRemoteNotifications() 
    {
    	boolean didRegister = false;
    	if(SENDER_ID != null && !SENDER_ID.isEmpty())
    	{
	        Log_("registerForRemoteNotifications");
	        if (unityActivity_ == null) {
	            Log.e(APP_TAG, "ERROR; Did you initilize?");
	        } else if( !mREGID.isEmpty() ){
				// Already registered
				didRegister = true;
			} else {
				// register with the background task
				unityActivity_.runOnUiThread(new Runnable() {
					public void run() {
						// The AsyncTask is created and executed on the UI thread, as the AsyncTask
						// threading rules require.
						new registerInBackgroundTask().execute();
					}
				});
				didRegister = true;
			}
    	}
       
        return didRegister;
    }

    public static void unregisterForRemoteNotifications() 
    {
    	if(SENDER_ID != null && !SENDER_ID.isEmpty())
    	{
	        Log_("unregisterForRemoteNotifications");
	        if (unityActivity_ == null) {
	            Log.e(APP_TAG, "ERROR; Did you initilize?");
	        } else {
	        	// The token is cleared at once, before the server call finishes, so getDeviceToken
	        	// returns empty immediately.
	        	mREGID = "";
	        	// unregister with the background task
	    		unityActivity_.runOnUiThread(new Runnable() {
	    			public void run() {
	    				new unRegisterInBackgroundTask().execute();
	    			}
	    		});
	        }
    	}
    }
    
    public static void showWebview(String UrlString) {
        Log_("showWebview: " + UrlString);
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return ;
        }

        BBBWebViewActivity.showWebview(unityActivity_, UrlString);
    }
    
  /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id, app versionCode, and expiration time in the
     * application's shared preferences.
     */
    private static class registerInBackgroundTask extends AsyncTask<Void, Void, String> {
      @Override
      protected String doInBackground(Void... params) {
    	  
    	BBBNotifications.Log_( "Attempting to register in background" );
        String msg = "";
        try {
          
		  // If register throws, the token keeps its previous value. That value is empty when the
		  // call comes through init or registerForRemoteNotifications.
		  mREGID = mGCM.register(SENDER_ID);
		  if( mREGID.isEmpty() || mREGID == "" )
		  {
			  Log.e(APP_TAG, "Error REGID is Blank");
			  msg = "Error REGID is Blank";
		  }
		  else
		  {
			  msg = "Device registered, registration id=" + mREGID;
	
			  Log_( msg );
	
			  // Persist the regID - no need to register again
	
			  Log_("Saving regId on app version " + mAppVersion);
			  SharedPreferences.Editor editor = mSharedPrefs.edit();
			  editor.putString(PROPERTY_REG_ID, mREGID);
			  editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
			  editor.putBoolean(PROPERTY_SERVICE_ENABLED, true);
	
			  // For example, registering at time 0 stores an expiry of 604800000. After that, the
			  // next init registers again.
			  long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
	
			  Log_("Setting registration expiry time to " + new Timestamp(expirationTime));
			  editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
			  editor.commit();
		  }
        } catch (IOException ex) {
          msg = "Register Error :" + ex.getMessage();
          Log.e(APP_TAG, msg );
        } catch (Exception e) {
          msg = "Register Error";
          Log.e(APP_TAG, "Register Error");
          e.printStackTrace();
        }
        return msg;
      }
    }
  
	/**
	 * Unregisters the application from GCM servers asynchronously.
	 * <p>
	 * Clears the stored registration id and marks the service as disabled in
	 * the application's shared preferences.
	 */
	private static class unRegisterInBackgroundTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	
			BBBNotifications.Log_("Attempting to unregister in background");
			try {
				
				// The preferences change only if unregister returns without throwing. On an
				// exception, the stored id and enabled flag stay as they were, while the in-memory
				// token is already empty.
				mGCM.unregister();
				
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString(PROPERTY_REG_ID, "");
				editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, false);
				editor.commit();
				
			} catch (IOException ex) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
    }

}
