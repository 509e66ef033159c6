/*
 * Adapts the NewsFlash native-ad library to the ad network interface and reports each load, show,
 * click and dismiss outcome. An instance either reports to BBBMediator, after initReal, or to the
 * "LoisLane" reporter when it is driven by the static entry points, which find or create one
 * wrapper per placement. onCreate must run before any load or show, or those calls fail at once
 * with NETWORK_NOT_READY. NewsFlash answers through the delegate set most recently, so load
 * results are sent on through the loaders_ map to the wrapper of that placement. Show, click and
 * dismiss callbacks go to the instance itself.
 */
package com.dradavex.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dradavex.ads.BBBNetworkEvent.AdError;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BBBNewsFlash extends BBBNetwork implements NewsFlashDelegate
{
	private static final String LOG_TAG = "BBBNewsFlash";
	/**
	 * Wrappers made by getNewsFlashWrapper, at most one per placement when matched ignoring case.
	 * Entries are never removed.
	 */
	private static List<BBBNewsFlash> nativeWrappers_ = new ArrayList<BBBNewsFlash>();
	/**
	 * The wrapper that last loaded each placement. NewsFlash calls back the one delegate set last,
	 * so a load result is passed on to the wrapper of the placement it is for.
	 */
	private static HashMap<String, BBBNewsFlash> loaders_ = new HashMap<String, BBBNewsFlash>();
	/**
	 * Set only by onCreate. Every load and show path checks it before touching NewsFlash.
	 */
	private static boolean isNewsFlashConfigured = false;

	private int uniqueId;
	/**
	 * True reports outcomes to BBBMediator; false reports them to the LoisLane reporter. The
	 * static entry points clear it before each call.
	 */
	private boolean reportToMediator = false;
	
	/**
	 * Marks this instance as driven by the mediator, so its outcomes go to BBBMediator.
	 */
	@Override
	public void initReal( String paramsFromGame )
	{
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "init" );
		reportToMediator = true;
	};
	
	/**
	 * Requests the JSON for this placement with images included; the outcome arrives later through
	 * onJsonDataFailed or onImageDataDownloadComplete.
	 */
	@Override
	public void load( String paramsFromGame )
	{
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "load: " + placement);
				
		if( isNewsFlashConfigured ){ 	
			NewsFlash.setDelegate(this);
			// Records this wrapper as the loader of the placement, so later load callbacks reach
			// it even if another wrapper becomes the delegate in the meantime.
			loaders_.put(placement, this);
			// Start time for the latency added to the report, measured in milliseconds.
			latencyTime = System.currentTimeMillis();
			
			// Joins the mediator and game parameters. For example "a=1" and "b=2" give
			// "a=1&load_images=true&b=2"; "" and "b=2" give "load_images=true&b=2"; an empty game
			// string just appends "&load_images=true".
			String param = BBBMediator.paramsFromGame;
			if( paramsFromGame.equals("") )
				param += "&load_images=true";
			else if( !param.equals("") )
				param += "&load_images=true&"+paramsFromGame;
			else
				param = "load_images=true&"+paramsFromGame;
		
			NewsFlash.requestJsonData( placement, param );
		}else
		{
			BBBLogger.log(2, LOG_TAG, "NewsFlash has not had onCreate called yet: " + placement);
			// Reported at once through the same path as a failed network load.
			loadFailed( new BBBNetworkEvent(AdError.NETWORK_NOT_READY) );
		}
	}
	
	/**
	 * Falls back to this instance when no wrapper has loaded the placement.
	 */
	private BBBNewsFlash loaderOf(String placement)
	{
		BBBNewsFlash loader = loaders_.get(placement);
		return loader != null ? loader : this;
	}
	
	/**
	 * Returns the first wrapper whose placement matches ignoring case, or builds, initialises and
	 * registers a new one. It returns null if creation throws, and nothing is added to the list in
	 * that case.
	 */
	private static BBBNewsFlash getNewsFlashWrapper(String placement)
	{
		for (BBBNewsFlash wrapper : nativeWrappers_) 
		{
			if (wrapper.placement.equalsIgnoreCase(placement)) 
			{
				return wrapper;
			}
		}
		
		BBBNewsFlash newsWrap = null;
		
		try 
		{
			newsWrap = (BBBNewsFlash) Class.forName("com.dradavex.ads.BBBNewsFlash").newInstance();
			newsWrap.init("NewsFlash", placement, System.currentTimeMillis(), 1, "0", "", null);
			nativeWrappers_.add(newsWrap);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "Not able to create a new wrapper" + e.toString());
			newsWrap = null;
		}
		
		return newsWrap;
	}
	
	/**
	 * Loads outside the mediator: the wrapper's outcome goes to the LoisLane reporter.
	 */
	public static void loadNewsFlash( String placement, String paramsFromGame )
	{
		BBBNewsFlash wrapper = getNewsFlashWrapper( placement );
		
		if (wrapper != null) 
		{
			wrapper.reportToMediator = false;
			wrapper.load( paramsFromGame );
		}
	}
	
	public static String getNativePlacementJson(String placement)
	{
		return NewsFlash.getNativePlacementJson(placement);
	}
	
	@Deprecated
	public static byte[] getNativeMainImgData(String placement, int index) 
	{
		return NewsFlash.getNativeMainImgData(placement, index);
	}
	
	@Deprecated
	public static byte[] getNativeIconImgData(String placement, int index) 
	{
		return NewsFlash.getNativeIconImgData(placement, index);
	}
	
	/**
	 * The "cross_promo" placement opens the full native ad list. Any other placement shows its
	 * first ad, at index 0.
	 */
	@Override
	public void show( String paramsFromGame )
	{
		latencyTime = System.currentTimeMillis();
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "show: " +  placement);
		
		if( placement.equals("cross_promo") )
		{
			if( isNewsFlashConfigured ){
				NewsFlash.setDelegate(this);
				NewsFlash.showNativeAdList( placement );
			}else
			{
				BBBLogger.log(2, LOG_TAG, "NewsFlash has not had onCreate called yet: " + placement);
				showFailed( new BBBNetworkEvent(AdError.NETWORK_NOT_READY) );
			}
		}else
		{
			NativeAd ad = NewsFlash.getNativeAd(placement, 0);
			showNativeAd(ad);
		}
	};
	
	/**
	 * Shows the ad at the given position in the placement's list. A missing ad ends in showFailed.
	 */
	public void showAtIndex( int index )
	{
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "show at index: " +  index + " for placement: " + placement);
		NativeAd ad = NewsFlash.getNativeAd(placement, index);
		showNativeAd(ad);
	}
	
	/**
	 * Same as showAtIndex, but the ad is looked up by its unique id.
	 */
	public void showByID( int id )
	{
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "show by id: " +  id + " for placement: " + placement);
		NativeAd ad = NewsFlash.getNativeAdById(placement, id);
		showNativeAd(ad);
	}
	
	/**
	 * Makes this the delegate before showing, so the show callbacks come back to this wrapper.
	 */
	private void showNativeAd(NativeAd ad)
	{		
		BBBLogger.log(3, LOG_TAG, "showNativeAd: for placement: " +  placement);
		if( isNewsFlashConfigured ){
			NewsFlash.setDelegate(this);
			latencyTime = System.currentTimeMillis();
			if( ad != null )
			{
				// An ad with a non-empty video URL plays as video; all others show as a card.
				if( !ad.getVideoUrl().equals("") ){
					NewsFlash.showVideoForAd(ad);
				} else {
					NewsFlash.showNativeCardForAd( ad );
				}
					
			}else
			 {
				// A null ad is not shown; a NETWORK_SHOW_FAILED event with a reason is reported
				// instead.
				BBBNetworkEvent event = new BBBNetworkEvent( BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED );
				event.addData("reason", "show Call No Native Ads Found" );
				showFailed( event );
			 }
		}else
		{
			BBBLogger.log(2, LOG_TAG, "NewsFlash has not had onCreate called yet: " + placement);
			showFailed( new BBBNetworkEvent(AdError.NETWORK_NOT_READY) );
		}
	}
	
	public static void showNewsFlashByIndex(String placement, int index) 
	{
		if( BBBLogger.getLevel() >= 2 )
			Log.d(LOG_TAG, "showNewsFlash");

		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);

		if (wrapper != null) 
		{
			wrapper.reportToMediator = false;
			wrapper.showAtIndex(index);
		}
		else
		{
			if( BBBLogger.getLevel() >= 2 )
				Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
		}
	}
	
	public static void showNewsFlashById(String placement, int id) 
	{
		if( BBBLogger.getLevel() >= 2 )
			Log.d(LOG_TAG, "showNewsFlash");

		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);

		if (wrapper != null) 
		{
			wrapper.reportToMediator = false;
			wrapper.showByID( id );
		}
		else
		{
			if( BBBLogger.getLevel() >= 2 )
				Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
		}
	}
	
	/**
	 * Shows with an empty game parameter string, which takes the same branches as the show method.
	 */
	public static void showNewsFlash(String placement) 
	{
		if( BBBLogger.getLevel() >= 2 )
			Log.d(LOG_TAG, "showNewsFlash");

		BBBNewsFlash wrapper = getNewsFlashWrapper(placement);

		if (wrapper != null) 
		{
			wrapper.reportToMediator = false;
			wrapper.show("");
		}
		else
		{
			if( BBBLogger.getLevel() >= 2 )
				Log.d(LOG_TAG, "News Flash Wrapper was null for placement " + placement);
		}
	}
	
	/**
	 * Every reporting method below follows one pattern: send to the mediator, or open a LoisLane
	 * report of the right type if none is open, attach data and finalize it.
	 */
	public void loadFailed(BBBNetworkEvent event )
	{
		if( reportToMediator )
		{
			BBBMediator.loadFailed( this, event );
		}else
		{
			//Report to lois lane
			if( !BBBReporter.getReporter("LoisLane").hasOpenReport(placement) )
				BBBReporter.getReporter("LoisLane").createReport("load", placement );
			
			// Latency is elapsed milliseconds as text. A latencyTime of 1000 and a callback at
			// 1250 give "250".
			event.addData( "latency", String.valueOf( System.currentTimeMillis() - latencyTime ) );
			BBBReporter.getReporter("LoisLane").finalizeReport(placement, "", event );//don't include network name here.
		}
	}
	
	public void loadSucceeded(BBBNetworkEvent event)
	{
		if( reportToMediator )
		{
			BBBMediator.loadSucceeded( this );
		}else
		{
			if( !BBBReporter.getReporter("LoisLane").hasOpenReport(placement) )
				BBBReporter.getReporter("LoisLane").createReport("load", placement );
			
			event.addData( "latency", String.valueOf( System.currentTimeMillis() - latencyTime ) );
			BBBReporter.getReporter("LoisLane").finalizeReport( placement, name, event );
		}
	}
	
	/**
	 * On the reporter path the failure is recorded as an attempted network, and the report is then
	 * finalized with an empty name and no event.
	 */
	public void showFailed(BBBNetworkEvent event)
	{
		if( reportToMediator )
		{
			BBBMediator.showFailed(this, event );
		}else
		{
			if( !BBBReporter.getReporter("LoisLane").hasOpenReport(placement) )
				BBBReporter.getReporter("LoisLane").createReport("show", placement );
			
			event.addData( "latency", String.valueOf( System.currentTimeMillis() - latencyTime ) );
			BBBReporter.getReporter("LoisLane").addAttemptedNetwork( placement, name, event );
			BBBReporter.getReporter("LoisLane").finalizeReport( placement, "", null );
		}
	}
	
	public void showSucceeded(BBBNetworkEvent event)
	{
		if( reportToMediator )
		{
			BBBMediator.showSucceeded( this );
		}else
		{
			if( !BBBReporter.getReporter("LoisLane").hasOpenReport(placement) )
				BBBReporter.getReporter("LoisLane").createReport("show", placement );
			
			event.addData( "latency", String.valueOf( System.currentTimeMillis() - latencyTime ) );
			BBBReporter.getReporter("LoisLane").finalizeReport( placement, name, event );
		}
	}
	
	/**
	 * Unlike load and show, this always creates a new "dismiss" report without checking for an
	 * open one; adClicked does the same with "clicked".
	 */
	public void dismissed(BBBNetworkEvent event)
	{
		if( reportToMediator )
		{
			BBBMediator.dismissed( this, event );
		}else
		{
			BBBReporter.getReporter("LoisLane").createReport("dismiss", placement );
			BBBReporter.getReporter("LoisLane").finalizeReport( placement, name, event );
		}
	}
	
	public void adClicked(BBBNetworkEvent event)
	{
		if( reportToMediator )
		{
			// The mediator receives an empty click URL; the event data is not passed on.
			BBBMediator.adClicked( this, "" );//clickUrl
		}else
		{
			BBBReporter.getReporter("LoisLane").createReport("clicked", placement );
			BBBReporter.getReporter("LoisLane").finalizeReport( placement, name, event );
		}
	}
	
	//from Native Ads
	
	public static void reportNativeAdImpression(int uniqueId, String placement ) 
	{	
		// Impressions for non-video ads are reported through the placement's wrapper as a show
		// success, then passed on to NewsFlash. Video ads are only logged.
		BBBNewsFlash wrapper = getNewsFlashWrapper( placement );
		NativeAd ad = NewsFlash.getNativeAdById(placement, uniqueId);
		
		if( ad != null)
		{	
			if( ad.getVideoUrl().equals("") )//no videos for this method of reporting impressions
			{
				BBBNetworkEvent event = new BBBNetworkEvent( AdError.NATIVEAD_IMPRESSION );
				event.addData("id", String.valueOf( ad.getUniqueId() ) );
				wrapper.showSucceeded( event );
				NewsFlash.reportNativeAdImpression(uniqueId, placement);
			}else
			{
				Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. This ad has a video URL.");
			}
		}else
		{
			Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. No ad found for ID: " + uniqueId );
		}
	}
	
	public static void reportNativeAdClick( int uniqueId, String placement )
	{
		BBBNewsFlash wrapper = getNewsFlashWrapper( placement );
		NativeAd ad = NewsFlash.getNativeAdById(placement, uniqueId);
		
		if( ad != null)
		{	
			if( ad.getVideoUrl().equals("") )
			{
				BBBNetworkEvent event = new BBBNetworkEvent( AdError.NATIVEAD_CLICK );
				event.addData("id", String.valueOf( ad.getUniqueId() ) );
				wrapper.adClicked( event );
				NewsFlash.reportNativeAdClick(uniqueId, placement);
			}else
			{
				// For a video ad a click plays the video, and no click is reported.
				NewsFlash.showVideoForAd( ad );
			}
		}else
		{
			Log.e(LOG_TAG, "BBBNewsFlash - reportClick Failed. No ad found for ID: " + uniqueId );
		}
	}
		
	/**
	 * Must run before any load or show, because it sets the flag they check and initialises
	 * NewsFlash with the current activity.
	 */
	public static void onCreate() 
	{
		//Report for reporter
		
		NewsFlash.setLogLevel( BBBLogger.getLevel() );
		BBBLogger.log(3, LOG_TAG, "onCreate");
		
		// Sets the type and key of the LoisLane reports that all wrappers write.
		BBBReporter.getReporter("LoisLane").setType("news_report");
		BBBReporter.getReporter("LoisLane").setKey("news_data");
		
		NewsFlash.init(BBBAds.getActivity());
		isNewsFlashConfigured = true;
		
		//To close Button setting
		Drawable closeButton;
		closeButton = ContextCompat.getDrawable(BBBAds.getActivity().getApplicationContext(), R.drawable.closebutton);

		// The close graphic is set only when the drawable resolves; otherwise NewsFlash keeps its
		// own.
		if( closeButton != null )
			NewsFlash.setCloseGraphic(closeButton);
	}
	
	/**
	 * Maps the event name to an AdError constant. An unknown name makes valueOf throw; the catch
	 * logs it, and nothing is reported. The other three event callbacks work the same way.
	 */
	@Override
	public void onShowFailed(String eventName, JSONObject eventData)
	{
		try
		{
			BBBLogger.log(3, LOG_TAG, "onShowFailed with eventName: " +  eventName + " and data: " + eventData);
			
			AdError errorCode = BBBNetworkEvent.AdError.valueOf( eventName );		
			BBBNetworkEvent event = new BBBNetworkEvent( errorCode );
			event.addJSONData(eventData);
			
			showFailed( event );
		}catch ( Exception e )
		{
			Log.e(LOG_TAG, "onShowFailed eventName does not exist: " + eventName );
		}
	}
	
	@Override
	public void onShowSucceeded(String eventName, JSONObject eventData)
	{
		try
		{
			BBBLogger.log(3, LOG_TAG, "onShowSucceeded with eventName: " +  eventName + " and data: " + eventData);
			
			AdError errorCode = BBBNetworkEvent.AdError.valueOf( eventName );			
			BBBNetworkEvent event = new BBBNetworkEvent( errorCode );
			event.addJSONData(eventData);
			
			showSucceeded( event );
		}catch ( Exception e )
		{
			Log.e(LOG_TAG, "onShowSucceeded eventName does not exist: " + eventName );
		}
	}
	
	@Override
	public void onDismissed(String eventName, JSONObject eventData)
	{
		try
		{
			BBBLogger.log(3, LOG_TAG, "onDismissed with eventName: " +  eventName + " and data: " + eventData);
			
			AdError errorCode = BBBNetworkEvent.AdError.valueOf( eventName );
			BBBNetworkEvent event = new BBBNetworkEvent( errorCode );
			event.addJSONData(eventData);
			
			dismissed( event );
		}catch ( Exception e )
		{
			Log.e(LOG_TAG, "onDismissed eventName does not exist: " + eventName );
		}
	}
	
	@Override
	public void onAdClicked(String eventName, JSONObject eventData)
	{
		try
		{
			BBBLogger.log(3, LOG_TAG, "onAdClicked with eventName: " +  eventName + " and data: " + eventData);
			
			AdError errorCode = BBBNetworkEvent.AdError.valueOf( eventName );
			BBBNetworkEvent event = new BBBNetworkEvent( errorCode );
			event.addJSONData(eventData);
			
			adClicked( event );
		}catch ( Exception e )
		{
			Log.e(LOG_TAG, "onAdClicked eventName does not exist: " + eventName );
		}
	}
	
	/**
	 * Only forwards the event. Load success is reported later, once image download completes.
	 */
	@Override
	public void onJsonDataDownloaded(String placement) 
	{
		BBBAds.newsFlashJsonDataDownloaded(placement);
	}
	
	/**
	 * Notifies BBBAds, then reports NETWORK_LOAD_FAILED with the error text to the wrapper that
	 * loaded the placement.
	 */
	@Override
	public void onJsonDataFailed(String placement, String error) 
	{
		BBBAds.newsFlashJsonDataFailed(placement, error);
		BBBNetworkEvent event = new BBBNetworkEvent( BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED );
		event.addData("reason", "network error, JSON data could not be downloaded" );
		event.addData("errorMsg", error );
		
		loaderOf(placement).loadFailed(event);
	}
	
	//from Native Ads
	
	@Override
	public void onImageDataDownloaded(String placement, int index)
	{
		BBBAds.newsFlashImageDataDownloaded(placement, index);
	}
	
	@Override
	public void onImageDataFailed(String placement, int index, String error) 
	{
		BBBLogger.log(3, LOG_TAG, "onImageDataFailed");
		BBBAds.newsFlashImageDataFailed(placement, index, error);
		
		// Only the reporter path records failed images, as attempted networks on the open load
		// report; the report is not finalized here.
		if( !loaderOf(placement).reportToMediator )
		{
			if( !BBBReporter.getReporter("LoisLane").hasOpenReport(placement) )
				BBBReporter.getReporter("LoisLane").createReport("load", placement );
			
			BBBNetworkEvent event = new BBBNetworkEvent( AdError.NATIVEAD_IMAGE_LOAD_FAILED );
			NativeAd ad = NewsFlash.getNativeAd(placement, index);
			if( ad != null )
				event.addData("id", String.valueOf( ad.getUniqueId() ) );
			
			event.addData( "errorMsg", error );
			
			BBBReporter.getReporter("LoisLane").addAttemptedNetwork( placement, name, event );
		}
	}
	
	/**
	 * Image download completion counts as the load success for the placement's loader.
	 */
	@Override
	public void onImageDataDownloadComplete(String placement) 
	{
		BBBLogger.log(3, LOG_TAG, "onImageDataDownloadComplete");
		BBBAds.newsFlashImageDataDownloadComplete(placement);
		loaderOf(placement).loadSucceeded( new BBBNetworkEvent( AdError.NETWORK_LOAD ) );
	}
	
	/**
	 * Stores the URI as a deep link and then handles it at once.
	 */
	@Override
	public void onHandleIntent(String uri)
	{
		BBBDeepLink.saveDeepLink(Uri.parse(uri));
		BBBDeepLink.handleDeepLink();
	}

}
