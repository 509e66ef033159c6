// Stand-in for Google Play services (obfuscated build names): the status of a result; e() is its message.
package com.google.android.gms.common.api;

public class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String e() {
        return message;
    }

    @Override
    public String toString() {
        return "Status{" + message + "}";
    }
}
