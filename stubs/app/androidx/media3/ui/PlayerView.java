/*
 * Stand-in for androidx.media3's PlayerView: a FrameLayout that holds a player and hands it its
 * video output, a TextureView when the layout's tag is "texture_view", else a SurfaceView.
 */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final View video;
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = "texture_view".equals(getTag()) ? new TextureView(context) : new SurfaceView(context);
        addView(video, new LayoutParams(-1, -1));
    }

    public void setPlayer(Player value) {
        if (value == player) return;
        if (player != null) output(player, null);
        player = value;
        if (value != null) output(value, video);
    }

    private void output(Player target, View view) {
        if (video instanceof TextureView) target.setVideoTextureView((TextureView) view);
        else target.setVideoSurfaceView((SurfaceView) view);
    }
}
