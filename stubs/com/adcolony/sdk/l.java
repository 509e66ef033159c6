// Stand-in for the AdColony SDK (obfuscated build names): l is the reward listener.
package com.adcolony.sdk;

public interface l { void onReward(k reward); }
