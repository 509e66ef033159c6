/*
 * Routes Android back input to a native handler. A back-button press, or on SDK levels above 5 a
 * first (non-repeated) back key-down, calls onBackPressedEvent, whose boolean tells the caller
 * whether the event was consumed.
 */
package com.dradavex.platform;

import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

public class ActivityEvents
{
    public static boolean onBackPressed()
    {
        Log.d("ActivityEvents", "onBackPressed");
        return onBackPressedEvent();
    }
    
    public static boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("ActivityEvents", "onKeyDown");
        // Auto-repeat events report a repeat count above zero and return false, so holding the key
        // fires the handler only once.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
        &&  keyCode == KeyEvent.KEYCODE_BACK
        &&  event.getRepeatCount() == 0)
        {
            Log.d("ActivityEvents", "onKeyDown Back");
            return onBackPressedEvent();
        }       
        return false; 
    }
    
    public native static boolean onBackPressedEvent(); // Called from Java, so don't obfuscate   
}
