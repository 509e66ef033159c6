/*
 * Holds one list row: the title, action text and icon path copied from a NativeAd at construction,
 * plus the ad itself and the activity whose orientation picks the row layout. The setters change
 * only these copies, not the ad.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;

public class ListViewItem {
    private String titleText;
    private String buttonText;
    private String iconPath;
    private NativeAd nativeAd;
    private Activity activity;
    
    /**
     * nativeAd must be non-null, because its getters are called at once.
     */
    public ListViewItem(NativeAd nativeAd, Activity activity) {
        this.titleText = nativeAd.getTitleText();
        this.buttonText = nativeAd.getActionText();
        this.iconPath = nativeAd.getIconFilePath();
        this.nativeAd = nativeAd;
        this.activity = activity;
    }
    
    public String getIconPath() {
        return iconPath;
    }
    
    public String getButtonText() {
        return buttonText;
    }
    
    public String getTitleText() {
        return titleText;
    }
    
    public NativeAd getNativeAd() {
    	return nativeAd;
    }
    public Activity getActivity() {
    	return activity;
    }
    
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }
    
    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
    
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
