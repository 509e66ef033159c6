/*
 * Holds one native ad's texts, URLs, local file paths, image ids, image bytes and advertiser data.
 * The ad's identity is uniqueId alone, because equals and hashCode read only that field.
 * toDictionary flattens the string fields into a string map for passing on.
 */
package com.dradavex.newsflash;

import java.util.HashMap;

public class NativeAd {
	
	/**
	 * Empty-string defaults keep toDictionary free of nulls unless a setter stores null.
	 */
	private String placementName = "", mainFilePath = "", iconFilePath = "", titleText = "", mainText = "", actionText = "",
			mainImgUrl = "", iconImgUrl = "", videoUrl = "", extraData = "";
	/**
	 * Neither image id is copied into toDictionary.
	 */
	private long mainImgId = 0, iconImgId = 0;
	private int uniqueId;
	/**
	 * Neither array is copied into toDictionary, and the getters hand back the stored array itself
	 * rather than a copy.
	 */
	private byte[] mainImgData = null, iconImgData = null;
	
	private HashMap<String, Object> advertiserData;
	
	public NativeAd(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	@Override
	public int hashCode() {
		// Gives the same value as Integer.hashCode, which is uniqueId itself, keeping it
		// consistent with equals.
		return new Integer(uniqueId).hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		// Any NativeAd, including a subclass instance, with the same uniqueId counts as equal,
		// whatever its other fields hold.
		return object != null && object instanceof NativeAd && ((NativeAd) object).uniqueId == uniqueId;
	}

	/**
	 * The id goes in as decimal text, so 7 becomes "7"; advertiserData, the image ids and the
	 * image bytes are left out.
	 */
	public HashMap<String, String> toDictionary() {
		HashMap<String, String> map = new HashMap<>();
		
		map.put("main_path", getMainFilePath());
		map.put("icon_path", getIconFilePath());
		map.put("title", getTitleText());
		map.put("description", getMainText());
		map.put("action", getActionText());
		map.put("id", String.valueOf(getUniqueId()));
		map.put("placement", getPlacementName());
		map.put("main_url", getMainImgUrl());
		map.put("icon_url", getIconImgUrl());
		map.put("video", getVideoUrl());
		map.put("extra_data", getExtraData());

		return map;
	}

	public String getMainFilePath() {
		return mainFilePath;
	}
	
	public void setMainFilePath(String mainFilePath) {
		this.mainFilePath = mainFilePath;
	}
	
	public String getIconFilePath() {
		return iconFilePath;
	}
	
	public void setIconFilePath(String iconFilePath) {
		this.iconFilePath = iconFilePath;
	}
	
	public long getMainImgId() {
		return mainImgId;
	}

	public void setMainImgId(long mainImgId) {
		this.mainImgId = mainImgId;
	}

	public long getIconImgId() {
		return iconImgId;
	}

	public void setIconImgId(long iconImgId) {
		this.iconImgId = iconImgId;
	}
	
	public int getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Changing the id changes hashCode, so an ad stored in a HashSet or used as a map key is no
	 * longer found after this call.
	 */
	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public String getTitleText() {
		return titleText;
	}
	
	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}
	
	public String getMainText() {
		return mainText;
	}
	
	public void setMainText(String mainText) {
		this.mainText = mainText;
	}
	
	public String getActionText() {
		return actionText;
	}
	
	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public String getPlacementName() {
		return placementName;
	}

	public void setPlacementName(String placementName) {
		this.placementName = placementName;
	}

	public String getMainImgUrl() {
		return mainImgUrl;
	}

	public void setMainImgUrl(String mainImgUrl) {
		this.mainImgUrl = mainImgUrl;
	}

	public String getIconImgUrl() {
		return iconImgUrl;
	}
	
	public void setIconImgUrl(String iconImgUrl) {
		this.iconImgUrl = iconImgUrl;
	}
	
	public HashMap<String, Object> getAdvertiserData() {
		return advertiserData;
	}

	/**
	 * The map is stored by reference, so later changes made by the caller show through
	 * getAdvertiserData.
	 */
	public void setAdvertiserData(HashMap<String, Object> advertiserData) {
		this.advertiserData = advertiserData;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	public byte[] getMainImgData() {
		return mainImgData;
	}
	
	public void setMainImgData(byte[] mainImgData) {
		this.mainImgData = mainImgData;
	}
	
	public byte[] getIconImgData() {
		return iconImgData;
	}
	
	public void setIconImgData(byte[] iconImgData) {
		this.iconImgData = iconImgData;
	}
}
