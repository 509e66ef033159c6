package com.dradavex.googleplay;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int webclient_id = 2131099735;
    }
}
