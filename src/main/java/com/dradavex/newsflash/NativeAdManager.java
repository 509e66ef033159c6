package com.dradavex.newsflash;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding NewsFlash's placements by name. Each new ad's image and icon are fetched in
 * the background into the app's files before the ad joins its placement.
 */
public class NativeAdManager {
	private static final String LOG_TAG = "NativeAdManager";
	private static NativeAdManager instance = null;
	// Each createNativeAd takes the current value, so ids start at 0.
	private static int availableUniqueId = 0;

	private HashMap<String, NativeAdPlacement> nativeAdDictionary = new HashMap<>();
	private Context context;

	/**
	 * POSTs the first map as URL-encoded key=value pairs joined by "&".
	 */
	public static class SendPostRequest extends AsyncTask<HashMap<String, String>, Void, Void> {
		private String urlString;

		public SendPostRequest(String url) {
			urlString = url;
		}

		@Override
		protected Void doInBackground(HashMap<String, String>... inputMaps) {
			HttpURLConnection conn = null;
			try {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : inputMaps[0].entrySet()) {
					if (body.length() > 0) {
						body.append("&");
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(body.toString());
				wr.flush();
				wr.close();
				NewsFlash.log(3, LOG_TAG, "POST " + urlString + " answered " + conn.getResponseCode());
			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "could not send post request for url: " + urlString + ": " + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}
	}

	/**
	 * Fetches an ad's images in the background, then adds the ad to its placement and tells
	 * NewsFlash on the main thread.
	 */
	private static class ImageFetcher extends AsyncTask<Void, Void, String> {
		private NativeAd nativeAd;
		private String imageChecksum, iconChecksum;

		ImageFetcher(NativeAd nativeAd, String imageChecksum, String iconChecksum) {
			this.nativeAd = nativeAd;
			this.imageChecksum = imageChecksum;
			this.iconChecksum = iconChecksum;
		}

		// Returns null on success, otherwise the reason of the failure.
		@Override
		protected String doInBackground(Void... params) {
			try {
				File main = getInstance().storeImage(nativeAd.getMainImgUrl(), imageChecksum, "ad" + nativeAd.getUniqueId() + "_main");
				if (main != null) {
					nativeAd.setMainFilePath(main.getAbsolutePath());
					nativeAd.setMainImgData(readFile(main));
				}
				File icon = getInstance().storeImage(nativeAd.getIconImgUrl(), iconChecksum, "ad" + nativeAd.getUniqueId() + "_icon");
				if (icon != null) {
					nativeAd.setIconFilePath(icon.getAbsolutePath());
					nativeAd.setIconImgData(readFile(icon));
				}
			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "image download failed for ad " + nativeAd.getUniqueId() + ": " + e);
				return "image download failed: " + e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			String placementName = nativeAd.getPlacementName();
			NativeAdPlacement placement = getInstance().nativeAdDictionary.get(placementName);
			if (placement == null) {
				placement = new NativeAdPlacement(placementName);
				getInstance().nativeAdDictionary.put(placementName, placement);
			}
			placement.addNativeAd(nativeAd);
			if (error == null) {
				NewsFlash.imageDataDownloaded(placementName);
			} else {
				NewsFlash.imageDataFailed(placementName, error);
			}
		}
	}

	public static NativeAdManager getInstance() {
		if (instance == null) {
			instance = new NativeAdManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	// Returns null for a placement that holds no ads.
	public NativeAdPlacement getNativeAdPlacement(String placementName) {
		return nativeAdDictionary.get(placementName);
	}

	public NativeAd getNativeAd(int id, String placementName) {
		NativeAdPlacement placement = getNativeAdPlacement(placementName);
		return placement != null ? placement.getAdById(id) : null;
	}

	// Forgets the placement, so that its next request fetches it again.
	public void clearNativeAdCache(String placementName) {
		nativeAdDictionary.remove(placementName);
	}

	public void clearAllNativeAds() {
		nativeAdDictionary.clear();
	}

	public void createNativeAd(String placementName, String titleText, String mainText, String mainImgUrl, String iconImgUrl,
			String actionText, HashMap<String, Object> advertiserData, String videoUrl, String extraData,
			String imageChecksum, String iconChecksum) {
		NewsFlash.log(3, LOG_TAG, "createNativeAd for " + placementName);
		NativeAd nativeAd = new NativeAd(availableUniqueId);
		availableUniqueId++;

		nativeAd.setPlacementName(placementName);
		nativeAd.setTitleText(titleText);
		nativeAd.setMainText(mainText);
		nativeAd.setMainImgUrl(mainImgUrl);
		nativeAd.setIconImgUrl(iconImgUrl);
		nativeAd.setActionText(actionText);
		nativeAd.setAdvertiserData(advertiserData);
		nativeAd.setVideoUrl(videoUrl);
		nativeAd.setExtraData(extraData);

		new ImageFetcher(nativeAd, imageChecksum, iconChecksum).execute();
	}

	/**
	 * Returns null for an empty url. An image with a known checksum is stored under that checksum
	 * and fetched only when not stored yet; any other image is fetched again under fileName.
	 */
	private File storeImage(String url, String checksum, String fileName) throws Exception {
		if (url.isEmpty()) {
			return null;
		}
		File dir = new File(context.getFilesDir(), "newsflash");
		dir.mkdirs();
		boolean known = !checksum.isEmpty() && !checksum.equals("0");
		File file = new File(dir, known ? checksum : fileName);
		if (known && file.exists()) {
			NewsFlash.log(3, LOG_TAG, "image already stored: " + file);
			return file;
		}
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			data.write(buffer, 0, n);
		}
		in.close();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data.toByteArray());
		out.close();
		return file;
	}

	private static byte[] readFile(File file) throws Exception {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		in.readFully(data);
		in.close();
		return data;
	}
}
