// Stand-in for the AppLovin SDK (obfuscated build names): b_2 is the ad click listener.
package com.applovin.c;

public interface b_2 { void adClicked(a_2 ad); }
