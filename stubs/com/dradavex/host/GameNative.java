// Stand-in for the game's native code: the shadows in this package record each call into it here, by method name.
package com.dradavex.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameNative {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void record(String name) {
        calls.add(name);
        System.out.println("native: " + name);
    }
}
