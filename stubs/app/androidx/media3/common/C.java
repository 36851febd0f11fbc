/* Stand-in for androidx.media3 (Google's repository is not reachable here): the constant the app reads. */
package androidx.media3.common;

public final class C {
    public static final int TRACK_TYPE_VIDEO = 2;

    private C() {}
}
