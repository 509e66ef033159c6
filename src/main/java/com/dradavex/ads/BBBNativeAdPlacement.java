/*
 * Holds the ads of one placement in the order they were added. It turns them into a JSON string
 * with the placement name. It also gives access to the image bytes of the first ad and finds an ad
 * by its unique id.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBNativeAdPlacement {
    private static final String LOG_TAG = "BBBNativeAdPlacement";
    private ArrayList<BBBNativeAd> nativeAds;
    public String placementName;


    public BBBNativeAdPlacement(String name) {
        placementName = name;
        nativeAds = new ArrayList<BBBNativeAd>();
    }

    /**
     * Null ads are logged and skipped, so the list never holds null.
     */
    public void addNativeAd(BBBNativeAd nativeAd) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "addNativeAd");
        if(nativeAd == null) {
            Log.e(LOG_TAG, "ad is null");
            return;
        }
        nativeAds.add(nativeAd);
    }

    /**
     * Returns the list itself, so changes made by callers change this placement.
     */
    public ArrayList<BBBNativeAd> getNativeAds() {
        return nativeAds;
    }

    /**
     * Produces {"ad_list":[...],"placement_name":name}, with each ad turned into an object from
     * its toDictionary map. A JSONException is logged and the method returns an empty string.
     */
    public String getJsonRepresentation() {
        JSONArray arr = new JSONArray();
        JSONObject dic = new JSONObject();
        String json = "";
        try {
            BBBLogger.log(Log.DEBUG, LOG_TAG,"nativeAds.size = " + nativeAds.size());
            for (int i = 0; i < nativeAds.size(); i++) {
                HashMap<String, String> ad = nativeAds.get(i).toDictionary();
                JSONObject jsonAd = new JSONObject(ad);
                arr.put(jsonAd);
            }
            dic.put("ad_list", arr);
            dic.put("placement_name", placementName);
            json = dic.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "error converting ad placement to json");
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only the first ad is used. The method returns null when the placement is empty.
     */
    public byte[] getMainImgData() {
        if(nativeAds.size() > 0) {
            return nativeAds.get(0).getMainImgData();
        }
        return null;
    }

    public byte[] getIconImgData() {
        if(nativeAds.size() > 0) {
            return nativeAds.get(0).getIconImgData();
        }
        return null;
    }

    /**
     * Linear scan that returns the first ad with this unique id, or null if none has it.
     */
    public BBBNativeAd getAdById(int id) {
        for(BBBNativeAd ad : nativeAds) {
            if (ad.getUniqueId() == id) return ad;
        }
        return null;
    }
}
