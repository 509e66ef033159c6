// Stand-in for the Amazon Mobile Ads SDK: AdProperties describes a loaded ad.
package com.amazon.device.ads;

public class AdProperties {}
