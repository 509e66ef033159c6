package com.dradavex.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands DownloadManager's completion broadcast to BBBNativeAdManager, which publishes a native ad
 * once both of its images are downloaded.
 */
public class BBBDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BBBNativeAdManager.getInstance().onDownloadComplete(context, intent);
    }
}
