package com.dradavex.newsflash;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Base of the views that show NewsFlash ads over the activity. A base view is the one the game
 * asked for: it reports show success and dismissal to the delegate, while a view opened from it
 * (isBaseView false) only reports its ad's impression and clicks. Every setter looks its view up
 * in the last inflated layout, reports a failure to the delegate as NETWORK_SHOW_FAILED and then
 * returns false.
 */
public abstract class NewsFlashAdDisplayer {
	protected Activity activity;
	protected String placement;
	protected NewsFlashDelegate delegate;
	protected boolean isBaseView;
	protected String layoutName;
	protected String LOG_TAG = "NewsFlashAdDisplayer";
	private View inflatedView;

	// Takes activity, placement and delegate from NewsFlash, as a view opened from another.
	public NewsFlashAdDisplayer() {
		this(NewsFlash.getActivity(), NewsFlash.getCurrentPlacement(), NewsFlash.getDelegate(), false);
	}

	public NewsFlashAdDisplayer(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBase) {
		this.activity = activity;
		this.placement = placement;
		this.delegate = delegate;
		this.isBaseView = isBase;
		setLayoutName();
	}

	public abstract void setLayoutName();

	public abstract void show(NativeAd nativeAd);

	public void setLogTag(String tag) {
		LOG_TAG = tag;
	}

	public static String getStringOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}

	/**
	 * Returns true when the show cannot go on: no delegate (only logged), NewsFlash not
	 * configured (NETWORK_NOT_READY) or no activity (NETWORK_SHOW_FAILED).
	 */
	public boolean checkForDefaultShowErrors() {
		if (delegate == null) {
			NewsFlash.log(1, LOG_TAG, "Error in show. Delegate not set");
			return true;
		}
		if (!NewsFlash.isConfigured()) {
			NewsFlash.log(1, LOG_TAG, "Error in show. NewsFlash is not configured");
			delegate.onShowFailed("NETWORK_NOT_READY", adData(null, "show: NewsFlash is not configured"));
			return true;
		}
		if (activity == null) {
			showFailed("show: activity is null", null);
			return true;
		}
		return false;
	}

	// Keeps the activity in its current orientation while the view shows.
	public void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	// Inflates the layout with root's layout parameters, without attaching it. Null on failure.
	public View inflateView(int layoutID, ViewGroup root) {
		try {
			inflatedView = activity.getLayoutInflater().inflate(layoutID, root, false);
			return inflatedView;
		} catch (Exception e) {
			showFailed("layout " + layoutName + " could not be inflated: " + e.getMessage(), null);
			return null;
		}
	}

	public boolean setAlpha(int viewID, float alpha) {
		View view = findView(viewID);
		if (view == null) {
			return showFailed("view for alpha not found", null);
		}
		view.setAlpha(alpha);
		return true;
	}

	/**
	 * Puts NewsFlash's close graphic on the close button. Without a graphic the button keeps the
	 * layout's image, unless required is set.
	 */
	public boolean setCloseButtonImg(int closeButtonID, NativeAd nativeAd, boolean required) {
		try {
			ImageView button = (ImageView) findView(closeButtonID);
			Drawable img = NewsFlash.getCloseGraphic();
			if (button == null || (img == null && required)) {
				return showFailed(button == null ? "close button not found" : "close graphic not set", nativeAd);
			}
			if (img != null) {
				button.setImageDrawable(img);
			}
			return true;
		} catch (Exception e) {
			return showFailed("close button: " + e.getMessage(), nativeAd);
		}
	}

	public boolean setImage(int imageID, String filePath, NativeAd nativeAd) {
		try {
			ImageView image = (ImageView) findView(imageID);
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			if (image == null || bitmap == null) {
				return showFailed(image == null ? "image view not found" : "image could not be decoded: " + filePath, nativeAd);
			}
			image.setImageBitmap(bitmap);
			return true;
		} catch (Exception e) {
			return showFailed("image: " + e.getMessage(), nativeAd);
		}
	}

	// A tap on the image shows the ad in the given view.
	public boolean setImageClickPopulateView(int imageID, NewsFlashAdDisplayer view, NativeAd nativeAd) {
		return setButtonClickPopulateView(imageID, view, nativeAd);
	}

	public boolean setButtonText(int textID, String text, NativeAd nativeAd) {
		try {
			TextView textView = (TextView) findView(textID);
			if (textView == null) {
				return showFailed("text view not found", nativeAd);
			}
			textView.setText(text);
			return true;
		} catch (Exception e) {
			return showFailed("text: " + e.getMessage(), nativeAd);
		}
	}

	// A tap on the button shows the ad in the given view.
	public boolean setButtonClickPopulateView(int buttonID, final NewsFlashAdDisplayer view, final NativeAd nativeAd) {
		View button = findView(buttonID);
		if (button == null) {
			return showFailed("clickable view not found", nativeAd);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.show(nativeAd);
			}
		});
		return true;
	}

	/**
	 * A tap on the close button removes the view with nativeID (the inflated root) and restores
	 * the orientation; a base view then reports NETWORK_DISMISS.
	 */
	public boolean setCloseButtonClick(int closeButtonID, final int nativeID, final boolean isBase, final int originalOrientation, final NativeAd nativeAd) {
		View button = findView(closeButtonID);
		final View root = inflatedView;
		if (button == null) {
			return showFailed("close button not found", nativeAd);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsFlash.log(3, LOG_TAG, "close");
				View nativeView = root.findViewById(nativeID);
				if (nativeView != null && nativeView.getParent() != null) {
					((ViewGroup) nativeView.getParent()).removeView(nativeView);
				}
				activity.setRequestedOrientation(originalOrientation);
				if (isBase) {
					delegate.onDismissed("NETWORK_DISMISS", adData(nativeAd, null));
				}
			}
		});
		return true;
	}

	/**
	 * Shows one ad in this view's layout over the activity, on the UI thread: close button, the
	 * subclass's views (bindViews), then the ad's impression and, for a base view, show success.
	 */
	protected void showAd(final NativeAd nativeAd) {
		NewsFlash.log(3, LOG_TAG, "show");
		if (checkForDefaultShowErrors()) {
			return;
		}
		if (nativeAd == null) {
			showFailed("show Call NativeAd was null", null);
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String prefix = layoutName + "_" + getStringOrientation(activity);
				int closeButtonID = getId(prefix + "_closeBtn", "id");
				int originalOrientation = activity.getRequestedOrientation();
				lockOrientation(activity);

				ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();
				View view = inflateView(getId(prefix + "_native", "layout"), myLayout);
				if (view == null) {
					activity.setRequestedOrientation(originalOrientation);
					return;
				}
				myLayout.addView(view);
				if (!setCloseButtonImg(closeButtonID, nativeAd, true) || !bindViews(prefix, nativeAd)
						|| !setCloseButtonClick(closeButtonID, getId(prefix + "_native", "id"), isBaseView, originalOrientation, nativeAd)) {
					myLayout.removeView(view);
					activity.setRequestedOrientation(originalOrientation);
					return;
				}
				NewsFlash.reportNativeAdImpression(nativeAd.getUniqueId(), nativeAd.getPlacementName());
				if (isBaseView) {
					delegate.onShowSucceeded("NETWORK_SHOW", adData(nativeAd, null));
				}
			}
		});
	}

	// Fills the subclass's views of the layout whose ids start with prefix. False on failure.
	protected boolean bindViews(String prefix, NativeAd nativeAd) {
		return true;
	}

	// The action button reports a click to the delegate and to NewsFlash, which opens the link.
	protected boolean setActionButtonClick(int buttonID, final NativeAd nativeAd) {
		View button = findView(buttonID);
		if (button == null) {
			return showFailed("action button not found", nativeAd);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.onAdClicked("NETWORK_CLICK", adData(nativeAd, null));
				NewsFlash.reportNativeAdClick(nativeAd.getUniqueId(), nativeAd.getPlacementName());
			}
		});
		return true;
	}

	protected int getId(String name, String type) {
		return activity.getApplicationContext().getResources().getIdentifier(name, type, activity.getApplicationContext().getPackageName());
	}

	private View findView(int id) {
		return inflatedView != null ? inflatedView.findViewById(id) : activity.findViewById(id);
	}

	private boolean showFailed(String reason, NativeAd nativeAd) {
		NewsFlash.log(1, LOG_TAG, "show failed: " + reason);
		delegate.onShowFailed("NETWORK_SHOW_FAILED", adData(nativeAd, reason));
		return false;
	}

	// Event data with the ad's id and the reason, where given.
	private static JSONObject adData(NativeAd nativeAd, String reason) {
		JSONObject data = new JSONObject();
		try {
			if (nativeAd != null) {
				data.put("id", String.valueOf(nativeAd.getUniqueId()));
			}
			if (reason != null) {
				data.put("reason", reason);
			}
		} catch (Exception e) {
			NewsFlash.log(1, "NewsFlashAdDisplayer", "Error adding event data");
		}
		return data;
	}
}
