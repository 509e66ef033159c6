/*
 * Collects incoming deep-link URIs and later turns one into an action name and a JSON object of
 * its query parameters, which are passed to BBBAds.sendDeepLinkMsg. onCreate must run first;
 * before it runs and after onDestroy, saveDeepLink and handleDeepLink only log an error. The queue
 * is used as a stack, so each handleDeepLink call processes the most recently saved link.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Set;

public class BBBDeepLink {

    private final static String LOG_TAG = "BBBDeepLink";
    /**
     * push and pop both work at the head of the ArrayDeque, giving last-in, first-out order.
     * ArrayDeque also rejects null, which the check in saveDeepLink already excludes.
     */
    private static ArrayDeque<Uri> uriQueue;
    private static boolean init = false;

    public static void onCreate() {
        init = true;
        uriQueue = new ArrayDeque<Uri>();
    }

    public static void onDestroy() {
        init = false;
        // Queued links that were not yet handled are dropped.
        uriQueue.clear();
    }

    public static void saveDeepLink(Uri uri) {
        if (!init) {
            Log.e(LOG_TAG, "Error: Need to call BBBDeepLink.onCreate() and BBBDeepLink.onDestroy()");
            return;
        }

        BBBLogger.log(3, LOG_TAG, "storeDeepLink");
        // Only links whose scheme starts with "bbb" are queued; all others, and links without a
        // scheme, are ignored.
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("bbb")) {
            BBBLogger.log(4, LOG_TAG, "url: " + uri.toString());
            try {
                uriQueue.push(uri);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    }

    public static void handleDeepLink() {

        if (!init) {
            Log.e(LOG_TAG, "Error: Need to call BBBDeepLink.onCreate() and BBBDeepLink.onDestroy()");
            return;
        }

        BBBLogger.log(3, LOG_TAG, "handleDeepLink");
        Uri uri = null;
        // Handles one link per call; earlier links stay queued for later calls.
        if (uriQueue.size() > 0) {
            try {
                uri = uriQueue.pop();
                if (uri != null) {
                    processUri(uri);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    }

    // Escapes backslashes and quotes so the value stays inside its JSON string
    private static String escapeJson(String text) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. Example: a"b\c becomes a\"b\\c.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void processUri(Uri uri) {
        BBBLogger.log(3, LOG_TAG, "processUri");
        if (uri != null) {
            BBBLogger.log(4, LOG_TAG, "url: " + uri.toString());
            String actionValue = uri.getLastPathSegment();
            String json = "";
            if (actionValue != null ) {
                BBBLogger.log(4, LOG_TAG, "action: " + actionValue);
                try {
                    Set<String> set = uri.getQueryParameterNames();
                    String[] keys = set.toArray(new String[set.size()]);
                    String[] values = new String[set.size()];
                    StringBuilder jsonBuilder = new StringBuilder("{");
                    for (int i = 0; i < set.size(); i++) {
                        values[i] = uri.getQueryParameter(keys[i]);
                        // A parameter with no value is written as an empty string.
                        if (values[i] == null) values[i] = "";

                        jsonBuilder.append("\"" + escapeJson(keys[i]) + "\":\"" + escapeJson(values[i]) + "\",");
                        BBBLogger.log(4, LOG_TAG, "Create Placement Inspect GUI");
                    }
                    // Removes the trailing comma; with no parameters the result is {}.
                    if (set.size() > 0) {
                        jsonBuilder.deleteCharAt(jsonBuilder.length()-1);
                    }
                    json = jsonBuilder.append("}").toString();
                } catch (UnsupportedOperationException e) {
                    Log.e(LOG_TAG, e.toString());
                }
                BBBAds.sendDeepLinkMsg(actionValue, json);
            }
        }
    }
}
