/* Stand-in for androidx.media3's PlaybackException: an error with the name of its code. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    private final String errorCodeName;

    public PlaybackException(String message, String errorCodeName) { super(message); this.errorCodeName = errorCodeName; }

    public String getErrorCodeName() { return errorCodeName; }
}
