/*
 * Robolectric tests drive BBBNotifications against shadowed Android services and check what
 * reaches them. Local notifications go from scheduleLocalNotification into AlarmManager alarms.
 * Firing an alarm's PendingIntent makes the app post the notification to NotificationManager, and
 * a boot broadcast restores the alarms from stored rows. Remote registration is checked through
 * the "BBBNotifications" SharedPreferences, and toasts, alerts and the web view activity through
 * their shadows. Every test first calls start, which launches the activity and runs init before
 * any other BBBNotifications call.
 */
package com.dradavex.bbbsocial;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Set by start; the shadowed system services and the started intents are all read from this
     * activity.
     */
    MasterPlayerActivity activity;

    /**
     * Launches the game activity, then calls init. The local-only tests pass an empty sender id,
     * while the remote test passes one and gets a token.
     */
    private void start(String senderId) {
        activity = launch().get();
        BBBNotifications.init(senderId, true);
    }

    /**
     * Derives every text field from the id, so id 2 gets "s2", "msg 2", "tick 2" and "bundle 2",
     * and each posted notification can be matched to its call; the other arguments stay fixed
     * across calls.
     */
    private void schedule(int id, long time, String title, String smallIcon) {
        BBBNotifications.scheduleLocalNotification(id, "s" + id, time, title, "msg " + id, "tick " + id,
                true, false, true, "nosuch", smallIcon, 0xff00ff00, "bundle " + id);
    }

    /** Fires the earliest alarm as the system does: its PendingIntent's broadcast goes out. */
    private static void fire(ShadowAlarmManager alarms) throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        // Drains the main looper so the broadcast's receiver runs before the test looks at
        // NotificationManager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localNotificationsFireOnceAndSurviveReboot() throws Exception {
        start("");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowNotificationManager shown = shadowOf(activity.getSystemService(NotificationManager.class));
        long now = System.currentTimeMillis();
        schedule(1, now + 60000, "First", "closebutton");
        schedule(2, now + 120000, "Second", "nosuch");
        schedule(3, now + 180000, "Third", "nosuch");
        // Each scheduled id gets its own alarm, and the earliest trigger is the one a minute
        // ahead.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);

        fire(alarms);
        Notification first = shown.getNotification(1);
        assertEquals("First", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg 1", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tick 1", first.tickerText.toString());
        assertEquals(0xff00ff00, first.color);
        // "closebutton" names a real drawable, so the small icon resolves to that resource id.
        assertEquals(activity.getResources().getIdentifier("closebutton", "drawable", activity.getPackageName()), first.getSmallIcon().getResId());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MasterPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("bundle 1", tap.getStringExtra(BBBNotificationDataKeys.BUNDLE_KEY));
        // Of the ids 1, 2 and 3, only the fired id 1 comes back as finished.
        assertEquals("1", BBBNotifications.GetFinishedNotificationList("1,2,3"));

        // the second is cancelled
        BBBNotifications.cancelFutureLocalNotification(2);
        // Cancelling id 2 removes its alarm and leaves only id 3's.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // the cancelled id is scheduled again (a moved reminder): it gets its alarm and shows when it fires
        schedule(2, now + 30000, "Second", "nosuch");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Id 2 now triggers at now + 30000, earlier than id 3 at now + 180000, so it is the alarm
        // that fires.
        fire(alarms);
        assertEquals("Second", shown.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1,2", BBBNotifications.GetFinishedNotificationList("1,2,3"));
        // a reboot drops every alarm and PendingIntent, then the stored rows are scheduled again
        alarms.getNextScheduledAlarm();
        ShadowPendingIntent.reset();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only id 3 is rescheduled, since ids 1 and 2 already fired, so one alarm results.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fire(alarms);
        Notification third = shown.getNotification(3);
        assertEquals("Third", third.extras.getString(Notification.EXTRA_TITLE));
        // "nosuch" matches no drawable, so the small icon falls back to the application icon.
        assertEquals(activity.getApplicationInfo().icon, third.getSmallIcon().getResId());
        // Ids 1, 2 and 3 are each posted once.
        assertEquals(3, shown.size());

        BBBNotifications.clearAllRecievedLocalNotifications();
        assertEquals(0, shown.size());
    }

    @Test
    public void remoteNotificationTokenKeptAndCleared() {
        start("sender-1");
        SharedPreferences prefs = activity.getSharedPreferences("BBBNotifications", 0);
        // Registration completes in the background, so the test waits for the expiration key to
        // appear before reading the stored values.
        assertTrue(await(() -> prefs.contains("BBBNotificationsOnServerExpirationTimeMs")));
        String token = BBBNotifications.getDeviceToken();
        assertTrue(token.startsWith("gcm-"));
        assertEquals(token, prefs.getString("BBBNotificationsRegistrationId", null));
        assertEquals(1, prefs.getInt("BBBNotificationsAppVersion", 0));
        // The stored expiry lies more than six days ahead, since 6 × 86400000 ms is six days.
        assertTrue(prefs.getLong("BBBNotificationsOnServerExpirationTimeMs", 0) > System.currentTimeMillis() + 6 * 86400000L);

        // the next start takes the stored token as it is
        BBBNotifications.init("sender-1", false);
        assertEquals(token, BBBNotifications.getDeviceToken());

        BBBNotifications.unregisterForRemoteNotifications();
        assertEquals("", BBBNotifications.getDeviceToken());
        // Unregistering clears the token at once, but the enabled flag is written in the
        // background, hence the wait.
        assertTrue(await(() -> !prefs.getBoolean("BBBNotificationsNotificationsEnabled", true)));
        assertEquals("", prefs.getString("BBBNotificationsRegistrationId", null));

        assertTrue(BBBNotifications.registerForRemoteNotifications());
        assertTrue(await(() -> !BBBNotifications.getDeviceToken().isEmpty()));
        // Registering again yields a fresh token, not the one that was cleared.
        assertNotEquals(token, BBBNotifications.getDeviceToken());
    }

    @Test
    public void toastAlertAndWebView() {
        start("");
        BBBNotifications.showToast("Saved");
        BBBNotifications.showAlert("Oops", "No network");
        BBBNotifications.showWebview("http://127.0.0.1/news");
        // Idling the main looper lets any work these calls posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Oops", shadowOf(alert).getTitle());
        assertEquals("No network", shadowOf(alert).getMessage());

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent the activity started is replayed into a real BBBWebViewActivity so its
        // WebView can be inspected.
        BBBWebViewActivity web = Robolectric.buildActivity(BBBWebViewActivity.class, started).setup().get();
        WebView view = (WebView) shadowOf(web).getContentView();
        assertEquals("http://127.0.0.1/news", shadowOf(view).getLastLoadedUrl());
        // the user follows a link: the view's history holds two pages
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/news");
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/news/2");
        // With two pages in the history, the first back press goes back in the view rather than
        // closing.
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // The second press finishes the activity instead of going back again.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
