/* Stand-in for androidx.media3's Tracks: the track types of the media and whether each can play. */
package androidx.media3.common;

public final class Tracks {
    private final int[] types;
    private final boolean[] supported;

    public Tracks(int[] types, boolean[] supported) { this.types = types; this.supported = supported; }

    public boolean isEmpty() { return types.length == 0; }

    public boolean containsType(int type) { for (int t : types) if (t == type) return true; return false; }

    public boolean isTypeSupported(int type) { for (int i = 0; i < types.length; i++) if (types[i] == type && supported[i]) return true; return false; }
}
