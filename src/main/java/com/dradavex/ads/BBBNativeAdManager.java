/*
 * Collects native ads supplied by networks into placements keyed by placement name and reports
 * each load to BBBMediator. createNativeAd fills in a BBBNativeAd and either stores it at once or
 * passes it to enqueue. enqueue registers each DownloadManager id in downloadMap.
 * onDownloadComplete is fed the finished-download intent, reads the file and routes its bytes to
 * loadImageSucceed or loadImageFailed, which find the ad through downloadMap. Click and impression
 * reports find an ad by placement name and unique id and forward to its network. Two AsyncTask
 * helpers send GET and POST requests and hand the response body to a listener.
 */
package com.dradavex.ads;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Singleton that turns native ad data from networks into placements keyed by name. Remote images
 * are fetched through the system DownloadManager, and an ad is published only once all of its
 * remote images have arrived.
 */
public class BBBNativeAdManager {
    private static final String LOG_TAG = "BBBNativeAdManager";
    /**
     * Set only in the constructor, so if BBBAds had no instance or context when the singleton was
     * first built, it stays null and every remote-image ad fails in enqueue.
     */
    private DownloadManager dm;
    /**
     * Each put replaces the placement stored under that name, so a newer ad for the same name
     * replaces the older one.
     */
    private HashMap<String, BBBNativeAdPlacement> nativeAdDictionary;
    private static BBBNativeAdManager instance = null;
    /**
     * Static counter shared by all ads; the first ad gets 0 and the next gets 1.
     * reportNativeAdClick and reportNativeAdImpression match against this value.
     */
    private static int availableUniqueId = 0;

    /**
     * An ad with two remote images appears here under two ids. onDownloadComplete removes each id
     * once it has been handled.
     */
    private HashMap<Long, BBBNativeAd> downloadMap;

    /**
     * GETs each URL in turn on the background thread. The listener is called there with the whole
     * body, each line followed by "\n", so lines "a" and "b" give "a\nb\n". A failing URL prints
     * its stack trace and the loop goes on to the next URL.
     */
    public static class SendRequest extends AsyncTask<String, Void, Void> {
        private BBBRequestListener listener;

        public SendRequest(BBBRequestListener listener) {
            this.listener = listener;
        }

        /**
         * Without a listener the requests are still sent, but the responses are read and then
         * dropped.
         */
        public SendRequest() {
        }

        @Override
        public Void doInBackground(String... uri) {
            for (String url : uri) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    String response = "";
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        response = response.concat(inputLine + "\n");
                    }
                    inputStream.close();
                    reader.close();

                    if (listener != null) listener.onResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(urlConnection!=null)
                        urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * POSTs the first map as URL-encoded key=value pairs joined by "&". For example, {a=1, b=x y}
     * gives "a=1&b=x+y", in HashMap iteration order. Only inputMaps[0] is sent.
     */
    public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void> {
        private BBBRequestListener listener;
        private String urlString;

        public SendPostRequest(String url, BBBRequestListener listener) {
            urlString = url;
            this.listener = listener;
        }

        public SendPostRequest(String url) {
            urlString = url;
        }

        @Override
        public Void doInBackground(HashMap<String, Object>... inputMaps) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                StringBuilder result = new StringBuilder();
                // Calling execute with no map throws here; the catch below logs it and nothing is
                // sent.
                HashMap<String, Object> inputs = inputMaps[0];
                for (String key : inputs.keySet()) {
                    result.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(inputs.get(key)), "UTF-8")).append("&");
                }
                // Drops the trailing "&". An empty map leaves the builder empty, so this throws,
                // the catch logs it and no request is sent.
                result.deleteCharAt(result.length() - 1);

                String input = result.toString();
                // URLEncoder output is plain ASCII, so the byte count equals the character count,
                // which matches what writeBytes writes: the low byte of each char.
                conn.setRequestProperty("Content-Length", Integer.toString(input.getBytes().length));
                DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
                wr.writeBytes(input);
                wr.flush();
                wr.close();

                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String response = "";
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    response = response.concat(inputLine + "\n");
                }
                inputStream.close();
                reader.close();

                if (listener != null) listener.onResponse(response);
            } catch (Exception e) {
                Log.e(LOG_TAG, "could not send post request for url: " + urlString);
                e.printStackTrace();
            } finally {
                if(conn!=null)
                    conn.disconnect();
            }
            return null;
        }
    }

    private BBBNativeAdManager() {
        nativeAdDictionary = new HashMap<String, BBBNativeAdPlacement>();
        downloadMap = new HashMap<Long, BBBNativeAd>();
        if (BBBAds.getInstance() != null && BBBAds.getContext() != null) {
            dm = (DownloadManager) BBBAds.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        else {
            dm = null;
        }

    }

    /**
     * Lazily builds the singleton, and that first call decides whether dm exists, so BBBAds needs
     * its context before any call here.
     */
    public static BBBNativeAdManager getInstance() {
        if (instance == null) {
            instance = new BBBNativeAdManager();
        }
        return instance;
    }

    /**
     * Handles one finished download. It queries the status by id and reads the file on success. It
     * reports the outcome through loadImageSucceed or loadImageFailed, which both need the id
     * still in downloadMap, and only afterwards removes the id.
     */
    public void onDownloadComplete(Context context, Intent intent) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "onDownloadComplete");
        // A missing extra yields 0, which then finds an ad only if 0 was registered in
        // downloadMap.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if(dm == null) {
            loadImageFailed(id, "download manager is null");
            downloadMap.remove(id);
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = dm.query(query);
        // An empty cursor means DownloadManager has no row for this id, which is reported as a
        // failure.
        if(c != null && c.moveToFirst()) {
            int statusColumn = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            switch(c.getInt(statusColumn)) {
                case DownloadManager.STATUS_SUCCESSFUL: {
                    byte[] data;
                    try {
                        // COLUMN_LOCAL_URI holds a URI string, so it is opened through the content
                        // resolver rather than as a plain path.
                        Uri localUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(localUri, "r");
                        FileInputStream stream = file.createInputStream();

                        // The stream starts at the file's start offset; it is read to its end,
                        // as the length may be unknown and one read may return less.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead = 0, n;
                        try {
                            while ((n = stream.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                                bytesRead += n;
                            }
                        } finally {
                            stream.close();
                        }
                        data = out.toByteArray();

                        BBBLogger.log(Log.DEBUG, LOG_TAG, "Read " + bytesRead + " bytes from input stream");
                    } catch (Exception e){
                        Log.e(LOG_TAG, "On download complete error: " + e.getMessage());
                        loadImageFailed(id, e.getMessage());
                        // Leaves the switch without calling loadImageSucceed. The cursor is still
                        // closed and the id removed below.
                        break;
                    }
                    // The path argument is not read by loadImageSucceed; only the bytes are
                    // stored.
                    loadImageSucceed(id, "", data);
                    break;
                }
                default:
                    // Every status other than STATUS_SUCCESSFUL counts as a failure, and the
                    // numeric status is passed on as the reason.
                    loadImageFailed(id, "download manager status " + c.getInt(statusColumn));
            }
            c.close();
        } else {
            if(c != null) c.close();
            loadImageFailed(id, "cursor is null");
        }
        downloadMap.remove(id);
    }

    /**
     * Builds an ad from network-supplied fields. If both image URLs have a file scheme, it is
     * published at once, with the URLs used as file paths. Otherwise the remote images are
     * downloaded, and a local one is used as a file path.
     */
    public static void createNativeAd(BBBNetwork network,
                                      String placementName,
                                      String titleText,
                                      String mainText,
                                      String mainImgUrl,
                                      String iconImgUrl,
                                      String actionButtonText,
                                      HashMap<String, Object> advertiserData){

        BBBLogger.log(Log.DEBUG, LOG_TAG, "createNativeAd");
        // The id is taken before any field is set. An ad that fails later still uses up a number.
        BBBNativeAd nativeAd = new BBBNativeAd(network, availableUniqueId);
        availableUniqueId++;

        nativeAd.setTitleText(titleText);
        nativeAd.setMainText(mainText);
        nativeAd.setActionText(actionButtonText);
        nativeAd.setPlacementName(placementName);
        nativeAd.setMainImgUrl(mainImgUrl);
        nativeAd.setIconImgUrl(iconImgUrl);
        nativeAd.setAdvertiserData(advertiserData);

        if(isLocalUrl(mainImgUrl) && isLocalUrl(iconImgUrl)) {
            nativeAd.setMainFilePath(mainImgUrl);
            nativeAd.setIconFilePath(iconImgUrl);
            // The mediator is told of success before the placement is put into nativeAdDictionary
            // below.
            BBBMediator.loadSucceeded(network);

            BBBNativeAdPlacement placement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
            placement.addNativeAd(nativeAd);
            // Replaces any earlier placement with this name.
            BBBNativeAdManager.getInstance().nativeAdDictionary.put(nativeAd.getPlacementName(), placement);
        } else {
            BBBNativeAdManager.getInstance().enqueue(nativeAd);
        }
    }

    /**
     * Queues the main and icon downloads; DownloadManager takes web addresses only, so a local
     * image is not queued but kept as a file path. If dm is null or external storage is not
     * mounted, the network gets loadFailed and nothing is queued.
     */
    private void enqueue(final BBBNativeAd nativeAd) {
        if(dm == null) {
            Log.e(LOG_TAG, "failed to intialize downloadmanager");
            BBBMediator.loadFailed(nativeAd.getNetwork(), new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
            return;
        }

        String mainImgUrl = nativeAd.getMainImgUrl();
        String iconImgUrl = nativeAd.getIconImgUrl();

        // Checked before anything is queued, so a storage failure leaves downloadMap untouched.
        if(isExternalStorageAvailable() == false){
            Log.e(LOG_TAG, "unable to read/write to phone");
            BBBMediator.loadFailed(nativeAd.getNetwork(), new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_NO_STORAGE));
            return;
        }

        Uri mainImgUri = Uri.parse(mainImgUrl);
        Uri iconImgUri = Uri.parse(iconImgUrl);
        // With one local and one remote image, only one download is queued. The local path then
        // satisfies its half of the check in loadImageSucceed, so the ad is published when that
        // single download completes.
        if(isLocalUrl(mainImgUrl)) {
            nativeAd.setMainFilePath(mainImgUrl);
        } else {
            DownloadManager.Request mainImgReq = new DownloadManager.Request(mainImgUri);
            mainImgReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            mainImgReq.setVisibleInDownloadsUi(false);
            // The id is stored both on the ad and in downloadMap. onDownloadComplete finds the ad
            // by the id, and loadImageSucceed compares it to tell main bytes from icon bytes.
            long mId = dm.enqueue(mainImgReq);
            nativeAd.setMainImgId(mId);
            downloadMap.put(mId, nativeAd);
        }
        if(isLocalUrl(iconImgUrl)) {
            nativeAd.setIconFilePath(iconImgUrl);
        } else {
            DownloadManager.Request iconImgReq = new DownloadManager.Request(iconImgUri);
            iconImgReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            iconImgReq.setVisibleInDownloadsUi(false);
            long iId = dm.enqueue(iconImgReq);
            nativeAd.setIconImgId(iId);
            downloadMap.put(iId, nativeAd);
        }
    }

    private static boolean isLocalUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        String scheme = uri.getScheme();
        return scheme.contains("file");
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Logs and returns null for an unknown name. Callers must check for null.
     */
    public BBBNativeAdPlacement getNativeAdPlacement(String placementName) {
        BBBNativeAdPlacement placement;
        if(!nativeAdDictionary.containsKey(placementName)) {
            Log.e(LOG_TAG, "NativeAdPlacement: " + placementName + " does not exist.");
            placement = null;
        } else {
            placement = nativeAdDictionary.get(placementName);
        }
        return placement;
    }

    /**
     * The id is the unique id assigned in createNativeAd. An unknown placement or id is only
     * logged, and the network is not called.
     */
    public void reportNativeAdClick(int id, String placementName) {
        BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
        if(placement == null) {
            Log.e(LOG_TAG, "No native ad found for placement: " + placementName);
            return;
        }

        BBBNativeAd nativeAd = placement.getAdById(id);

        if(nativeAd == null) {
            Log.e(LOG_TAG, "No native ad found for id: " + id);
            return;
        }

        nativeAd.getNetwork().onNativeAdClick(nativeAd);
    }

    /**
     * Same lookup as reportNativeAdClick, but forwards to onNativeAdImpression.
     */
    public void reportNativeAdImpression(int id, String placementName) {
        BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
        if(placement == null) {
            Log.e(LOG_TAG, "No native ad found for placement: " + placementName);
            return;
        }

        BBBNativeAd nativeAd = placement.getAdById(id);

        if(nativeAd == null) {
            Log.e(LOG_TAG, "No native ad found for id: " + id);
            return;
        }

        nativeAd.getNetwork().onNativeAdImpression(nativeAd);
    }

    /**
     * Called once per successful download. The ad is found by download id, and an id already
     * removed from downloadMap is only logged.
     */
    public void loadImageSucceed(long id, String filePath, byte[] imgData) {
        BBBNativeAd nativeAd = downloadMap.get(id);
        if(nativeAd == null) {
            Log.e(LOG_TAG, "nativeAd is null for id:" + id);
            return;
        }
        // Both ids are checked separately rather than with else, so bytes are stored for whichever
        // image this download id belongs to.
        if(nativeAd.getMainImgId() == id) {
            nativeAd.setMainImgData(imgData);
        }
        if(nativeAd.getIconImgId() == id) {
            nativeAd.setIconImgData(imgData);
        }

        // The first completion only stores its bytes. The second creates the placement and calls
        // loadSucceeded, so the mediator sees one success per ad. A local image has its path
        // instead and is not waited for.
        if((nativeAd.getMainImgData() != null || !nativeAd.getMainFilePath().isEmpty())
                && (nativeAd.getIconImgData() != null || !nativeAd.getIconFilePath().isEmpty())) {

            BBBNativeAdPlacement placement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
            placement.addNativeAd(nativeAd);
            BBBLogger.log(Log.DEBUG, LOG_TAG, "download complete: " + nativeAd.getPlacementName());
            nativeAdDictionary.put(nativeAd.getPlacementName(), placement);
            BBBMediator.loadSucceeded(nativeAd.getNetwork());
        }
    }

    /**
     * Tells the mediator of a failure with the reason attached, but sets no image data on the ad.
     * When one of two remote images fails, the other one's success alone does not meet the publish
     * check in loadImageSucceed.
     */
    public void loadImageFailed(long id, String reason) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "loadImageFailed");
        BBBNativeAd nativeAd = downloadMap.get(id);
        if(nativeAd == null) {
            Log.e(LOG_TAG, "nativeAd is null for id: " + id);
            return;
        }
        BBBNetworkEvent nwEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NATIVEAD_IMAGE_LOAD_FAILED);
        nwEvent.addData("reason", reason);
        BBBMediator.loadFailed(nativeAd.getNetwork(), nwEvent);
    }

    /**
     * Publishes an ad that is already complete, in the same way as the last step of
     * loadImageSucceed: it replaces the placement for the name and then notifies the mediator.
     */
    public void loadSucceeded(BBBNativeAd nativeAd) {
        BBBNativeAdPlacement placement = new BBBNativeAdPlacement(nativeAd.getPlacementName());
        placement.addNativeAd(nativeAd);
        BBBLogger.log(Log.DEBUG, LOG_TAG, "load succeeded: " + nativeAd.getPlacementName());
        nativeAdDictionary.put(nativeAd.getPlacementName(), placement);
        BBBMediator.loadSucceeded(nativeAd.getNetwork());
    }
}
