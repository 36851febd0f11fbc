/*
 * Stand-in for androidx.media3's ExoPlayer (Google's repository is not reachable here, and no
 * media is decoded). It keeps its media item, position and play state, and reports buffering,
 * ready, playing and a first frame on its video output to its listeners on the main thread.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private View output;
    private int state = STATE_IDLE;
    private boolean playWhenReady, playing, frameShown, released;
    private long position, playingSince;

    private ExoPlayer() {}

    public static final class Builder {
        public Builder(Context context, DefaultRenderersFactory renderers) {}

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { return this; }

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem value) { item = value; position = 0; }

    public void seekTo(long positionMs) { position = Math.max(0, positionMs); playingSince = SystemClock.uptimeMillis(); }

    /** Buffers, then becomes ready, each reported in its own main-thread turn. */
    public void prepare() {
        if (item == null || released) return;
        main.post(() -> setState(STATE_BUFFERING));
        main.post(() -> setState(STATE_READY));
    }

    public void setPlayWhenReady(boolean value) { playWhenReady = value; main.post(this::update); }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public long getCurrentPosition() { return playing ? position + SystemClock.uptimeMillis() - playingSince : position; }

    public void release() { position = getCurrentPosition(); playing = false; released = true; listeners.clear(); main.removeCallbacksAndMessages(null); }

    @Override public void setVideoSurfaceView(SurfaceView view) { setOutput(view); }

    @Override public void setVideoTextureView(TextureView view) { setOutput(view); }

    /** A new output has shown nothing yet, so its first frame is reported again. */
    private void setOutput(View view) { if (view == output) return; output = view; frameShown = false; main.post(this::update); }

    private void setState(int value) {
        if (released || state == value) return;
        state = value;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(value);
        update();
    }

    private void update() {
        if (released) return;
        boolean now = playWhenReady && state == STATE_READY;
        if (now != playing) {
            if (now) playingSince = SystemClock.uptimeMillis(); else position = getCurrentPosition();
            playing = now;
            for (Listener listener : listeners) listener.onIsPlayingChanged(now);
        }
        if (playing && output != null && !frameShown) {
            frameShown = true;
            for (Listener listener : listeners) listener.onRenderedFirstFrame();
        }
    }
}
