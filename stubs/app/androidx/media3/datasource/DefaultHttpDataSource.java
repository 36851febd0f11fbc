/* Stand-in for androidx.media3's DefaultHttpDataSource: the settings the app gives its factory. */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        String userAgent;
        int connectTimeoutMs, readTimeoutMs;
        boolean crossProtocolRedirects;

        public Factory setUserAgent(String value) { userAgent = value; return this; }
        public Factory setConnectTimeoutMs(int value) { connectTimeoutMs = value; return this; }
        public Factory setReadTimeoutMs(int value) { readTimeoutMs = value; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean value) { crossProtocolRedirects = value; return this; }
    }
}
