// Stand-in for the Vungle SDK: Orientation of a played ad.
package com.vungle.publisher;

public enum Orientation { matchVideo }
