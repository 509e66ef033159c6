package com.dradavex.newsflash;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads of one placement in arrival order, and whether the placement has finished loading.
 */
public class NativeAdPlacement {
	private static final String LOG_TAG = "NativeAdPlacement";
	private ArrayList<NativeAd> nativeAds = new ArrayList<>();
	private String placementName;
	private boolean loaded = false;

	public NativeAdPlacement(String name) {
		placementName = name;
	}

	public void addNativeAd(NativeAd nativeAd) {
		nativeAds.add(nativeAd);
	}

	// Returns null for an index out of range.
	public NativeAd getNativeAd(int index) {
		return (index >= 0 && index < nativeAds.size()) ? nativeAds.get(index) : null;
	}

	// Returns the live list.
	public ArrayList<NativeAd> getNativeAds() {
		return nativeAds;
	}

	public NativeAd getAdById(int id) {
		for (NativeAd ad : nativeAds) {
			if (ad.getUniqueId() == id) {
				return ad;
			}
		}
		return null;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	// Produces {"ad_list": [...], "placement_name": name}, or "" if building the JSON fails.
	public String getJsonRepresentation() {
		JSONArray arr = new JSONArray();
		JSONObject dic = new JSONObject();
		try {
			for (NativeAd ad : nativeAds) {
				HashMap<String, String> map = ad.toDictionary();
				arr.put(new JSONObject(map));
			}
			dic.put("ad_list", arr);
			dic.put("placement_name", placementName);
			return dic.toString();
		} catch (JSONException e) {
			NewsFlash.log(1, LOG_TAG, "error converting ad placement to json: " + e.getMessage());
		}
		return "";
	}

	public byte[] getMainImgData(int index) {
		NativeAd ad = getNativeAd(index);
		return ad != null ? ad.getMainImgData() : null;
	}

	public byte[] getIconImgData(int index) {
		NativeAd ad = getNativeAd(index);
		return ad != null ? ad.getIconImgData() : null;
	}
}
