/*
 * Collects device and app details as strings, most of them URL-encoded as UTF-8 so they can be
 * placed straight into a query string. Each getter that encodes swallows any exception and returns
 * its preset fallback, usually "unknown". Every context lookup goes through
 * NewsFlash.getActivity(). The advertising ID is reached only by reflection, so the class compiles
 * and loads without the Google Play services library.
 */
package com.dradavex.newsflash;

import android.content.Context;

import java.lang.reflect.Method;

public class DeviceDataGrabber {

	public static String getAndroidID()
	{
		String id = android.provider.Settings.Secure.getString(NewsFlash.getActivity().getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// Secure.getString can return null, and then encoding is skipped; a null id and an
		// encoding failure both end at "unknown".
		if(id != null)
		{
			try
			{
				return java.net.URLEncoder.encode(id, "UTF-8");
			}
			catch(Exception ex)
			{
			}
		}
		return "unknown";
	}
	
	public static String getAndroidAdvertisingID()
	{
		String id = "00000000-0000-0000-0000-000000000000";
		try
		{
			// When the services library is absent this throws ClassNotFoundException, which the
			// catch below logs while the preset id is returned.
			Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			// getAdvertisingIdInfo is static, so it is invoked with a null receiver.
			Object adInfo = adIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", new Class[]{Context.class}).invoke(null, NewsFlash.getActivity().getApplicationContext());
			if(adInfo != null)
			{
				Class<?> adInfoClass = adInfo.getClass();
				Method getId = adInfoClass.getDeclaredMethod("getId", new Class[]{});
				String adId = (String)getId.invoke(adInfo);
				// If getId returns null, encode throws, and id keeps its preset value.
				id = java.net.URLEncoder.encode(adId, "UTF-8");
			}
		}
		catch(Exception ex)
		{
			NewsFlash.log(2, "DeviceDataGrabber", "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + ex.toString());
		}
		return id;
	}
	
	public static String getGameVersionName()
	{
		String version = "unknown";
		try
		{
			version = java.net.URLEncoder.encode(NewsFlash.getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getActivity().getApplicationContext().getPackageName(), 0).versionName, "UTF-8");
		}
		catch(Exception ex)
		{
		}
		
		return version;
	}

	public static String getGameVersionCode()
	{
		String version = "unknown";
		try
		{
			// The int code becomes decimal text before encoding, so 42 gives "42".
			version = String.valueOf(NewsFlash.getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getActivity().getApplicationContext().getPackageName(), 0).versionCode);
			version = java.net.URLEncoder.encode(version, "UTF-8");
		}
		catch(Exception ex)
		{
		}
		
		return version;
	}
	
	public static String getOSVersion()
	{
		String osVersion = "unknown";
		try
		{
			osVersion = java.net.URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
		}
		catch(Exception ex)
		{
		}
		
		return osVersion;
	}
	
	public static String getDevice()
	{
		String device = "unknown";
		try
		{
			device = java.net.URLEncoder.encode(android.os.Build.DEVICE, "UTF-8");
		}
		catch(Exception ex)
		{
		}
		
		return device;
	}
	
	public static String getModel()
	{
		String model = "unknown";
		try
		{
			model = java.net.URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
		}
		catch(Exception ex)
		{
		}
		
		return model;
	}
	
	public static String getUserLocation()
	{
		String location = "not_yet_implemented";
		
		return location;
	}
	
	public static String getLanguage()
	{
		// Unlike the other getters, this result is not URL-encoded.
		return java.util.Locale.getDefault().getLanguage();
	}
	
	
}
