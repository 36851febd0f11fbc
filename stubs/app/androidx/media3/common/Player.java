/* Stand-in for androidx.media3's Player: its states, its listener and the video outputs a view hands it. */
package androidx.media3.common;

import android.view.SurfaceView;
import android.view.TextureView;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    void setVideoSurfaceView(SurfaceView view);

    void setVideoTextureView(TextureView view);

    interface Listener {
        default void onRenderedFirstFrame() {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int state) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
