/*
 * Shows a placement's loaded native ads as a feature screen over the activity: the first ad fills
 * a large image and an action button, and the ads after it fill a list below. With exactly one ad,
 * show hands it to a full FeatureView instead. show finds every resource id by name, locks the
 * orientation, adds the inflated view fully transparent, then sets the close button, image, button
 * text and click listeners; any failing step removes the view and restores the saved orientation.
 * It then starts the inner task, which covers the wait with a loading indicator, builds rows from
 * the remaining ads, attaches the adapter and makes the view opaque.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewAdapter;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListViewWithFeature extends NewsFlashAdDisplayer {
	public ListViewWithFeature() {
		super();
		setLogTag("ListViewWithFeature");
	}

	/**
	 * isBase goes to the superclass; show later reads isBaseView to decide whether the backdrop
	 * stays visible.
	 */
	public ListViewWithFeature(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBase) {
		super(activity, placement, delegate, isBase);
		setLogTag("ListViewWithFeature");
	}

	/**
	 * layoutName is the prefix of every resource name that show and the task look up, joined with
	 * the orientation string and a suffix such as "_native" or "_mainImg".
	 */
	public void setLayoutName() {
		layoutName = "scrollviewwithfeature";
	}

	/**
	 * The ads shown are read from NativeAdManager for this placement; the nativeAd argument is
	 * only passed on to the close button listener.
	 */
	public void show(NativeAd nativeAd) {

		NewsFlash.log(3, LOG_TAG, "show");

		int layoutID;
		int featureImageID;
		// Starts as View.NO_ID so the final catch can look it up even when an exception comes
		// before the ids are resolved.
		int nativeID = View.NO_ID;
		int closeButtonID;
		int backdropID;

		// show goes on only when checkForDefaultShowErrors returns false; otherwise nothing more
		// happens here.
		if (!checkForDefaultShowErrors()) {
	
			ArrayList<NativeAd> loadedAds;
			try {
				// Any exception here, such as a placement the manager does not hold, becomes
				// NETWORK_SHOW_FAILED with a reason.
				loadedAds = NativeAdManager.getInstance().getNativeAdPlacement(placement).getNativeAds();
			}
			catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
				NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
				JSONObject err = new JSONObject();
				try {
					err.put("reason", "show Call No Native Ads Found in NativeAdManager");
				} catch (Exception e2) {
					NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
				}
				delegate.onShowFailed("NETWORK_SHOW_FAILED", err);
				return;
			}
			
			// A null or empty list goes to the else branch at the end, which reports that no ads
			// were found.
			if (loadedAds != null && loadedAds.size() != 0) {
				// With a single ad there is nothing to list, so the full FeatureView shows it
				// directly. If that throws, the delegate gets the failure with the ad's unique id
				// when the ad is non-null, and the show ends.
				if (loadedAds.size() == 1) {
					try {
						new FeatureView(activity, placement, delegate, true).show(loadedAds.get(0));
						return;
					}
					catch (Exception e) {
						NewsFlash.log(2, LOG_TAG, "Error calling FeatureView show");
						JSONObject err = new JSONObject();
						try {
							err.put("reason", "FeatureView show failed");
							if (loadedAds.get(0) != null) {
								err.put("id", String.valueOf(loadedAds.get(0).getUniqueId()));
							}
						} catch (Exception e2) {
							NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. FeatureView show failed");
						}
						delegate.onShowFailed("NETWORK_SHOW_FAILED", err);
						return;
					}
				}

				// Saved before lockOrientation so that every exit path below can put the
				// orientation back.
				int originalOrientation = activity.getRequestedOrientation();
				try {
					// getIdentifier returns 0 when no resource has the name, so the layout must
					// name its views with exactly these prefixes and suffixes.
					layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_native", "layout", activity.getApplicationContext().getPackageName());
					nativeID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_native", "id", activity.getApplicationContext().getPackageName());
					closeButtonID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_closeBtn", "id", activity.getApplicationContext().getPackageName());
					featureImageID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_mainImg", "id", activity.getApplicationContext().getPackageName());
					int actionButtonID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_actionBtn", "id", activity.getApplicationContext().getPackageName());
					activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_listView", "id", activity.getApplicationContext().getPackageName());
					backdropID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_backdrop", "id", activity.getApplicationContext().getPackageName());

					// Locked before inflating, so the orientation chosen for the resource names
					// still matches the screen while the ad is shown.
					lockOrientation(activity);

					ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();
					// When inflateView returns null, nothing has been added yet, so only the
					// orientation is restored.
					final View inflatedView = inflateView(layoutID, myLayout);

					if (inflatedView == null) {
						// Reset Screen Orientation to original orientation
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					try {
						final ViewGroup finalLayout = myLayout;
						// runOnUiThread runs the Runnable at once on the UI thread and otherwise
						// posts it. In the posted case the steps below can run before the view is
						// attached, and this catch sees only errors from the call itself.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								finalLayout.addView(inflatedView);

								// Hidden until the list is populated
								inflatedView.setAlpha(0.0f);
							}
						});
					}
					catch (Exception e) {
						NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());

						JSONObject err = new JSONObject();
						try {
							err.put("exception", e.getMessage());
							err.put("layout", LOG_TAG);
						} catch (Exception e2) {
							NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show");
						}
						delegate.onShowFailed("NETWORK_EXCEPTION", err);

						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// Hide the Backdrop if not a base activity
					if (!isBaseView) {
						// A backdrop made transparent lets the activity beneath show through when
						// this is not a base view.
						setAlpha(backdropID, 0.0f);
					}

					// Set close button image
					if (!setCloseButtonImg(closeButtonID, null, true)) {
						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// Index 0 is the feature; the task's loop starts at index 1, so this ad is not
					// repeated in the list.
					NativeAd firstAd = loadedAds.get(0);

					// Set main Feature Image
					if (!setImage(featureImageID, firstAd.getMainFilePath(), firstAd)) {
						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// One non-base FeatureView is shared by the image and button listeners, and
					// both open it for firstAd.
					FeatureView featureView = new FeatureView(activity, placement, delegate, false);

					// set image Listener
					if (!setImageClickPopulateView(featureImageID, featureView, firstAd)) {
						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// Set Action Button Text
					if (!setButtonText(actionButtonID, firstAd.getTitleText(), firstAd)) {
						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// Set a button Listener to open the FeatureView
					if (!setButtonClickPopulateView(actionButtonID, featureView, firstAd)) {
						// Reset Screen Orientation to original orientation
						if (inflatedView != null) {
							myLayout.removeView(inflatedView);
						}
						activity.setRequestedOrientation(originalOrientation);

						return;
					}

					// Setup the ListView!!!!
					new YourAsyncTask().execute();

					// Success is reported once the feature is set up, before the task has filled
					// the list.
					delegate.onShowSucceeded("NETWORK_SHOW", null);

					// Set close button listener
					setCloseButtonClick(closeButtonID, nativeID, isBaseView, originalOrientation, nativeAd);
				}
				catch(Exception e) {
					// Like every failed step: the delegate is told, the view removed and the
					// orientation restored.
					NewsFlash.log(3, LOG_TAG, "Uncaught error: " + e.getMessage());
					delegate.onShowFailed("NETWORK_EXCEPTION", null);
					// inflatedView is out of scope here, so the view is found again by nativeID;
					// with NO_ID nothing is found and nothing is removed.
					View nativeView = activity.findViewById(nativeID);
					if (nativeView != null && nativeView.getParent() != null) {
						((ViewGroup) nativeView.getParent()).removeView(nativeView);
					}
					activity.setRequestedOrientation(originalOrientation);
				}
			}
			else {
				// No Native Ads were Loaded.
				NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
				JSONObject err = new JSONObject();
				try {
					err.put("reason", "show Call No Native Ads Found");
				} catch (Exception e) {
					NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
				}
				delegate.onShowFailed("NETWORK_SHOW_FAILED", err);
			}
		}
	}

	// setup the ListView
	private class YourAsyncTask extends AsyncTask<Void, Void, List<ListViewItem>> {

		/**
		 * The adapter, list view and rows are set in doInBackground and read in onPostExecute;
		 * they stay null when reading the ads fails.
		 */
		private ListViewAdapter adapter;
		private ListView mylistview;
		private List<ListViewItem> rowItems;
		/**
		 * Added to the root in onPreExecute and removed in onPostExecute.
		 */
		private View loadingInd;

		/**
		 * Runs before doInBackground. The indicator is added to the same root after the ad view,
		 * so it is drawn above it.
		 */
		@Override
		protected void onPreExecute() {
			// SHOW LOADING INDICATOR
			final int layout = activity.getApplicationContext().getResources().getIdentifier("newsflashloadingindicator", "layout", activity.getApplicationContext().getPackageName());

			activity.runOnUiThread(new Runnable() {
				public void run() {
					final ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();
					if (myLayout != null) {
						loadingInd = activity.getLayoutInflater().inflate(layout, myLayout, false);
						myLayout.addView(loadingInd);
					}
				}
			});
		}

		/**
		 * Reads the ads again rather than using show's list, so the rows reflect the manager when
		 * the task runs. On failure it reports and returns null, which leaves the list without an
		 * adapter.
		 */
		@Override
		protected List<ListViewItem> doInBackground(Void... params) {

			final int listViewID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_listView", "id", activity.getApplicationContext().getPackageName());

			ArrayList<NativeAd> loadedAds;
			try {
				loadedAds = NativeAdManager.getInstance().getNativeAdPlacement(placement).getNativeAds();
			}
			catch (Exception e) {
				NewsFlash.log(1, LOG_TAG, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
				NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
				JSONObject err = new JSONObject();
				try {
					err.put("reason", "show Call No Native Ads Found in NativeAdManager");
				} catch (Exception e2) {
					NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
				}
				delegate.onShowFailed("NETWORK_SHOW_FAILED", err);
				return null;
			}

			rowItems = new ArrayList<ListViewItem>();

			// The first ad is shown as the feature, the rest fill the list
			for (int i = 1; i < loadedAds.size(); i++) {
				NativeAd nativeAd = loadedAds.get(i);
				
				ListViewItem item = new ListViewItem(nativeAd, activity);
				rowItems.add(item);
		    }

			mylistview = (ListView) activity.findViewById(listViewID);
			adapter = new ListViewAdapter(activity, rowItems);

			// The rows reach onPostExecute through the fields, so result is always null.
			return null;
		}

		@Override
		protected void onPostExecute(List<ListViewItem> result) {
			// Remove Loading Indicator
			ViewGroup parent = (ViewGroup)(loadingInd.getParent());
			if (parent != null) {
				parent.removeView(loadingInd);
			}

			// Recomputed the same way as show's nativeID, to find the ad view that show left
			// transparent.
			final int nativeID = activity.getApplicationContext().getResources().getIdentifier(layoutName+"_"+getStringOrientation(activity)+"_native", "id", activity.getApplicationContext().getPackageName());

			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Without the list (its ads could not be read, which was reported) the
					// feature still shows, so that it can be closed.
					if (mylistview != null) {
						mylistview.setAdapter(adapter);	
					}

					// Show the Feature Image
					View rootView = activity.findViewById(nativeID);
					if (rootView != null) {
						rootView.setAlpha(1.0f);
					}
				}
			});
		}
	}
}
