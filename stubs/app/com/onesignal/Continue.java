/*
 * Stand-in for OneSignal's Continue helper (see OneSignal.java): a callback that ignores the
 * result, as Continue.none() does.
 */
package com.onesignal;

public final class Continue {
    private Continue() {}

    public static Continue none() { return new Continue(); }
}
