// Stand-in for the game's native code behind ActivityEvents (a Robolectric shadow): records the call, handles back only when a test sets handlesBack.
package com.dradavex.host;

import com.dradavex.platform.ActivityEvents;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityEvents.class)
public class ShadowActivityEvents {
    public static boolean handlesBack = false;

    @Implementation
    protected static boolean onBackPressedEvent() {
        GameNative.record("onBackPressedEvent");
        return handlesBack;
    }
}
