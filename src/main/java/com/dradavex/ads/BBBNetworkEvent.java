package com.dradavex.ads;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event passed to the mediator or reporter. It holds a numeric code, a fixed message and extra
 * JSON data, and is used for successes such as load, show and click as well as for failures.
 */
public class BBBNetworkEvent 
{
	private static String LOG_TAG = "BBBNetworkEvent";
	
	/**
	 * Codes are grouped by hundreds: 1xx mediation, 2xx network, 3xx native ad. BBBNewsFlash looks
	 * up constants by their exact name with valueOf, so renaming one stops those callbacks from
	 * matching.
	 */
	public enum AdError
	{
		MEDIATION_LOAD_TIMEOUT (100),  										//Ad network load timed out.
		MEDIATION_ALL_NETWORKS_FAILED (101),                                //Mediation found no available networks for the placement.
		MEDIATION_PLACEMENT_NOT_FOUND (102),					            //Mediation found no matching placements for the requested one.
		MEDIATION_IMPRESSION_CAP_MAX (103),
		MEDIATION_FREQUENCY_CAP_MAX (104),
		
		NETWORK_UNKNOWN_AD_TYPE (200), 				 	    				//Ad type unknown by this network.
		NETWORK_ERROR_CALLBACK (201),  					                    //Recieved error callback for this network.
		NETWORK_MISSING_DATA (202),  										//Missing data for this network.
		NETWORK_LOAD_FAILED (203),  										//Load call failed for this network.
		NETWORK_SHOW_FAILED (204),      									//Show call failed for this network.
		NETWORK_NOT_READY (205),                                        	//Ad not available for this network.
		NETWORK_UNSUPPORTED_OS_VERSION (206),  								//Os version not supported by this network
		NETWORK_VIEW_INCOMPLETE (207),  									//Incomplete view for this network.
		NETWORK_EXCEPTION (208),  											//Exception thrown by this network.
		NETWORK_LOCKED (209),  											    //Ad network has been locked.
		NETWORK_CAP_REACHED (210),  									    //Ad limit has been reached for this network's placement.
		NETWORK_AD_EXPIRED (211),
		NETWORK_SHOW_WITHOUT_LOAD (212),

		/**
		 * Codes 213 to 217 are not failures. For example, NETWORK_LOAD is sent when a load
		 * succeeds.
		 */
		NETWORK_LOAD (213), //this should never WORK as an AdError, just for logging
		NETWORK_SHOW (214),	//this should never WORK as an AdError, just for logging
		NETWORK_VIEW_COMPLETE (215), //this should never WORK as an AdError, just for logging.
		NETWORK_CLICK (216), //this should never WORK as an AdError, just for logging.
		NETWORK_DISMISS (217),
		
		NATIVEAD_NO_STORAGE (300),                                          //Unable to read/write to phone for this native ad.
		NATIVEAD_IMAGE_LOAD_FAILED (301),					                //Failed to load image for this native ad.
		NATIVEAD_IMAGE_LOAD (302),  										//Image load for this native ad.
		NATIVEAD_IMPRESSION (303),      									//Impression for this native ad.
		NATIVEAD_CLICK (304),                                        		//Click for this native ad.
		NATIVEAD_DISMISS (305);                                        		//Dismiss for this native ad.
		
		private int eventCode;
		private AdError(int value) 
		{
		    this.eventCode = value;
		}
		
		public int getCode()
		{
			return eventCode;
		}
	};
	
	private int eventCode;
	private String eventMsg;
	private JSONObject eventData;
	
	/**
	 * A null errorCode throws NullPointerException before any field is set.
	 */
	public BBBNetworkEvent(AdError errorCode)
	{
		eventCode = errorCode.getCode();
		eventData = new JSONObject();
		
		// MEDIATION_IMPRESSION_CAP_MAX and MEDIATION_FREQUENCY_CAP_MAX have no case here, so they
		// reach default and get an empty message.
		switch (errorCode)
		{
			case MEDIATION_LOAD_TIMEOUT:
				eventMsg = "Ad network load timed out";
				break;
			case MEDIATION_ALL_NETWORKS_FAILED:
				eventMsg = "Mediation found no available networks for the placement";
				break;
			case MEDIATION_PLACEMENT_NOT_FOUND:
				eventMsg = "Mediation found no matching placements for the requested one";
				break;
			case NETWORK_UNKNOWN_AD_TYPE:
				eventMsg = "Ad type unknown to this network.";
				break;
			case NETWORK_ERROR_CALLBACK:
				eventMsg = "Recieved error callback for this network.";
				break;
			case NETWORK_MISSING_DATA:
				eventMsg = "Missing data for this network.";
				break;
			case NETWORK_LOAD_FAILED:
				eventMsg = "Load call failed for this network.";
				break;
			case NETWORK_SHOW_FAILED:
				eventMsg = "Show call failed for this network.";
				break;
			case NETWORK_NOT_READY:
				eventMsg = "Ad not available for this network.";
				break;
			case NETWORK_UNSUPPORTED_OS_VERSION:
				eventMsg = "Os version not supported by this network.";
				break;
			case NETWORK_VIEW_INCOMPLETE:
				eventMsg = "Incomplete view for this network.";
				break;
			case NETWORK_EXCEPTION:
				eventMsg = "Exception thrown by this network.";
				break;
			case NETWORK_LOCKED:
				eventMsg = "Ad network has been locked.";
				break;
			case NETWORK_CAP_REACHED:
				eventMsg = "Ad limit has been reached for this network's placement.";
				break;
			case NETWORK_AD_EXPIRED:
				eventMsg = "Requested ad has expired for this network.";
				break;
			case NETWORK_SHOW_WITHOUT_LOAD:
				eventMsg = "Show Call Failed because there was no ad loaded.";
				break;
			case NETWORK_LOAD:
				eventMsg = "Network Loaded";
				break;
			case NETWORK_SHOW:
				eventMsg = "Network shown";
				break;
			case NETWORK_VIEW_COMPLETE:
				eventMsg = "Network dismissed with a completed view";
				break;
			case NETWORK_CLICK:
				eventMsg = "Click for this network.";
				break;
			case NETWORK_DISMISS:
				eventMsg = "Dismiss for this network.";
				break;
			case NATIVEAD_NO_STORAGE:
				eventMsg = "Unable to read/write to phone for this native ad.";
				break;
			case NATIVEAD_IMAGE_LOAD_FAILED:
				eventMsg = "Failed to load image for this native ad.";
				break;
			case NATIVEAD_IMAGE_LOAD:
				eventMsg = "Image load for this native ad.";
				break;
			case NATIVEAD_IMPRESSION:
				eventMsg = "Impression for this native ad.";
				break;
			case NATIVEAD_CLICK:
				eventMsg = "Click for this native ad.";
				break;
			case NATIVEAD_DISMISS:
				eventMsg = "Dismiss for this native ad.";
				break;
			default:
				eventMsg = "";
				break;
		}
	}
	
	public int getCode()
	{
		return eventCode;
	}
	
	public String getMessage()
	{
		return eventMsg;
	}
	
	/**
	 * This returns the stored object itself, so changes made by the caller show up in this event.
	 */
	public JSONObject getData()
	{
		return eventData;
	}
	
	public void addData( String key, Object data )
	{
		// These keys are reserved by the report, so they are logged and dropped instead of stored.
		// A null key throws NullPointerException.
		if( key.equals("name") || key.equals("msg") || key.equals("code"))
			Log.e(LOG_TAG, "addData failed, the string: " + key + " is not allowed as a key for this JSONObject because it is already being used in the report!");
		else
		{
			try
			{
				// A second put with the same key overwrites the earlier value.
				eventData.put(key, data);	
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Null input is ignored. Every value is copied as it is, numbers and booleans included; a
	 * JSON error ends the loop in the catch, keeping the keys copied before it.
	 */
	public void addJSONData( JSONObject data )
	{
		if( data != null)
		{
			try
			{
				Iterator<?> keys = data.keys();
				while( keys.hasNext() )
				{
					String key = (String)keys.next();
					if( data.get(key) != null )
						addData( key, data.get(key) );
				}	
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "JSON error caught in addData(jsonObj)");
			}			
		}	
	}
	
	@Override
	public String toString()
	{
		// The added data is not part of this text.
		return "eventCode:" + eventCode + ", eventMessage:" + eventMsg;
	}
}
