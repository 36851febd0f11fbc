/* Stand-in for androidx.media3's DefaultRenderersFactory: the setting the app gives it. */
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    boolean decoderFallback;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean value) { decoderFallback = value; return this; }
}
