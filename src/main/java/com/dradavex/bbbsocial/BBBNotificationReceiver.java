package com.dradavex.bbbsocial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Receives the alarm set by BBBNotifications.scheduleLocalNotification and posts its notification.
 * Afterwards the alarm's PendingIntent is cancelled and its row removed, so GetFinishedNotificationList
 * lists the id as finished and the boot receiver does not schedule it again.
 */
public class BBBNotificationReceiver extends BroadcastReceiver {

    private static final String APP_TAG = "BBBNotifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(BBBNotificationDataKeys.ID_KEY, 0);
        BBBNotifications.Log_(context, "onReceive: " + id);

        // Icons are drawables named by the game; a name not found (0) falls back to the app icon.
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        int appIcon = context.getApplicationInfo().icon;
        int smallIcon = res.getIdentifier(intent.getStringExtra(BBBNotificationDataKeys.S_ICON_KEY), "drawable", packageName);
        int largeIcon = res.getIdentifier(intent.getStringExtra(BBBNotificationDataKeys.l_ICON_KEY), "drawable", packageName);

        // A tap opens the launch activity with the game's bundle string.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        launch.putExtra(BBBNotificationDataKeys.BUNDLE_KEY, intent.getStringExtra(BBBNotificationDataKeys.BUNDLE_KEY));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // From API 26 a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(APP_TAG, APP_TAG, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(APP_TAG);
        }
        builder.setContentTitle(intent.getStringExtra(BBBNotificationDataKeys.TITLE_KEY))
                .setContentText(intent.getStringExtra(BBBNotificationDataKeys.MESSAGE_KEY))
                .setTicker(intent.getStringExtra(BBBNotificationDataKeys.TICKER_KEY))
                .setColor(intent.getIntExtra(BBBNotificationDataKeys.COLOR_KEY, 0))
                .setDefaults((intent.getBooleanExtra(BBBNotificationDataKeys.SOUND_KEY, false) ? Notification.DEFAULT_SOUND : 0)
                        | (intent.getBooleanExtra(BBBNotificationDataKeys.VIBRATE_KEY, false) ? Notification.DEFAULT_VIBRATE : 0)
                        | (intent.getBooleanExtra(BBBNotificationDataKeys.LIGHTS_KEY, false) ? Notification.DEFAULT_LIGHTS : 0))
                .setSmallIcon(smallIcon != 0 ? smallIcon : appIcon)
                .setLargeIcon(BitmapFactory.decodeResource(res, largeIcon != 0 ? largeIcon : appIcon))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(id, builder.build());

        // The same receiver intent and request code as scheduleLocalNotification; extras take no part in the match.
        PendingIntent.getBroadcast(context, id, new Intent(context, BBBNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
        new BBBNotificationDbHelper(context).RemoveNotification(id);
    }
}
