/*
 * Presents one native ad through the inherited displayer, naming the "fullscreenview" layout and
 * binding views whose ids are built from a prefix. show passes the ad straight to showAd, and
 * bindViews reports success only when the main image, the button text and the button click all
 * bind.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

/**
 * Shows one ad as a full-screen card: main image, action button and close button.
 */
public class FullScreenLayout extends NewsFlashAdDisplayer {
	public FullScreenLayout(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBase) {
		super(activity, placement, delegate, isBase);
		setLogTag("FullScreenLayout");
	}

	public void setLayoutName() {
		layoutName = "fullscreenview";
	}

	public void show(NativeAd nativeAd) {
		showAd(nativeAd);
	}

	@Override
	protected boolean bindViews(String prefix, NativeAd nativeAd) {
		int actionButtonID = getId(prefix + "_actionBtn", "id");
		// The && chain stops at the first step that returns false, so a failed image leaves the
		// button text and click unset.
		return setImage(getId(prefix + "_mainImg", "id"), nativeAd.getMainFilePath(), nativeAd)
				&& setButtonText(actionButtonID, nativeAd.getActionText(), nativeAd)
				&& setActionButtonClick(actionButtonID, nativeAd);
	}
}
