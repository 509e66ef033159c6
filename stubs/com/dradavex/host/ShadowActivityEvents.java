// Stand-in for the game's native code behind ActivityEvents (a Robolectric shadow): records the call, does not handle back.
package com.dradavex.host;

import com.dradavex.platform.ActivityEvents;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityEvents.class)
public class ShadowActivityEvents {
    @Implementation
    protected static boolean onBackPressedEvent() {
        GameNative.record("onBackPressedEvent");
        return false;
    }
}
