// Stand-in for the Amazon Mobile Ads SDK: Ad is any ad the listener hears about.
package com.amazon.device.ads;

public interface Ad {}
