package com.dradavex.newsflash.layouts;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

/**
 * Shows one ad with main image, icon (when the ad has one), title, description, action button
 * and close button. Opened from the list (isBase false), its backdrop is hidden.
 */
public class FeatureView extends NewsFlashAdDisplayer {
	public FeatureView() {
		super();
		setLogTag("FeatureView");
	}

	public FeatureView(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBase) {
		super(activity, placement, delegate, isBase);
		setLogTag("FeatureView");
	}

	public void setLayoutName() {
		layoutName = "featureview";
	}

	public void show(NativeAd nativeAd) {
		showAd(nativeAd);
	}

	@Override
	protected boolean bindViews(String prefix, NativeAd nativeAd) {
		if (!isBaseView) {
			setAlpha(getId(prefix + "_backdrop", "id"), 0.0f);
		}
		int actionButtonID = getId(prefix + "_actionBtn", "id");
		return setImage(getId(prefix + "_mainImg", "id"), nativeAd.getMainFilePath(), nativeAd)
				&& (nativeAd.getIconFilePath().isEmpty() || setImage(getId(prefix + "_iconImg", "id"), nativeAd.getIconFilePath(), nativeAd))
				&& setButtonText(getId(prefix + "_title", "id"), nativeAd.getTitleText(), nativeAd)
				&& setButtonText(getId(prefix + "_description", "id"), nativeAd.getMainText(), nativeAd)
				&& setButtonText(actionButtonID, nativeAd.getActionText(), nativeAd)
				&& setActionButtonClick(actionButtonID, nativeAd);
	}
}
