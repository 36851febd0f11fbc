/*
 * Plays a movie trailer inside the app, either as an embedded YouTube or Vimeo player page in a
 * WebView or through ExoPlayer for direct https .mp4, .webm or .m3u8 links, chosen once in
 * onCreate from the trailer_url extra. Both paths draw into playerHolder. enterFullscreen and
 * closeFullscreen move a view into a black overlay on root and back, and the WebView's custom-view
 * callbacks reuse them. A main-thread Handler runs frameWatchdog to catch playback that has sound
 * but no picture. Lifecycle methods save the position and surface choice, and onDestroy closes
 * fullscreen before releasing the player and WebView.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.Locale;

public final class TrailerActivity extends Activity {
    private LinearLayout regular;
    private FrameLayout root;
    private FrameLayout playerHolder, fullscreen;
    private TextView status;
    private ScrollView scroll;
    private WebView web;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Orientation requested before any fullscreen; closeFullscreen restores it after
     * enterFullscreen forces sensor landscape.
     */
    private int originalOrientation;
    /**
     * source is the raw trailer_url extra; embed is the URL embedUrl derives from it, or null when
     * the link is not a recognised YouTube or Vimeo link, which selects the direct player instead.
     */
    private String source, embed;

    /**
     * Runs frameWatchdog on the main thread so it can touch views and the player; each postDelayed
     * of it is preceded by removeCallbacks, so only one check is pending at a time.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * paused follows onPause and onResume; firstFrame is set by onRenderedFirstFrame and cleared
     * for each new player or surface; texture picks the player layout and is kept in saved state;
     * webAlternate switches the WebView between a hardware layer and no layer.
     */
    private boolean paused, firstFrame, texture, webAlternate;

    // If no frame has been rendered while playing, retry on a texture surface once, then give up.
    private final Runnable frameWatchdog = () -> {
        // A stale post does nothing when there is no player, the activity is paused, a frame
        // already arrived, or playback is not requested.
        if (this.player == null || paused || firstFrame || !this.player.getPlayWhenReady()) return;
        // First failure moves to the texture layout, and switchSurface re-arms this check for
        // another 12 seconds; a failure while already on texture, including texture restored from
        // saved state, pauses instead of looping.
        if (!texture) {
            status.setText("Rétablissement de l’image…");
            switchSurface(true);
        } else {
            this.player.pause();
            status.setText("L’image n’a pas pu être affichée. Relancez le lecteur. Si le problème persiste, cette vidéo ou son codec doit être vérifié par CTC.");
        }
    };

    /**
     * Builds the view tree in code: a scrolling column inside root holding, in order, the back
     * button, the title, playerHolder, the status text, three action buttons and the ad area.
     * closeFullscreen reinserts playerHolder at index 2, so this order must stay.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Window-level hardware acceleration, which the WebView's hardware layer type relies on.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setStatusBarColor(NativeActivity.BG);
        getWindow().setNavigationBarColor(Color.BLACK);
        originalOrientation = getRequestedOrientation();

        root = new FrameLayout(this);
        root.setBackgroundColor(NativeActivity.BG);
        root.setFitsSystemWindows(true);

        regular = new LinearLayout(this);
        regular.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(regular);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        addButton("‹  Retour aux films", this::finish);
        String title = getIntent().getStringExtra("movie_title");
        regular.addView(label(title == null ? "Bande-annonce" : title, 21));

        playerHolder = new FrameLayout(this);
        playerHolder.setBackgroundColor(Color.BLACK);
        regular.addView(playerHolder, new LinearLayout.LayoutParams(-1, videoHeight()));
        status = label("Chargement du lecteur…", 14);
        regular.addView(status);
        // Fullscreen here moves playerHolder itself with no WebChromeClient callback, so
        // closeFullscreen puts the holder back into the column.
        addButton("Plein écran", () -> { if (fullscreen != null) closeFullscreen(); else enterFullscreen(playerHolder, null); });
        // With the direct player this flips between texture and surface layouts; with an embed it
        // flips webAlternate and rebuilds the WebView with the other layer type.
        addButton("J’ai le son, mais pas l’image", () -> {
            if (player != null) switchSurface(!texture);
            else if (embed != null) { webAlternate = !webAlternate; openEmbed(); status.setText("Lecteur relancé. Appuyez sur Lecture dans la vidéo."); }
        });
        // releasePlayer stores the current position, so it is reset to 0 afterwards to restart
        // from the beginning.
        addButton("Relancer la vidéo", () -> { if (player != null) { releasePlayer(); position = 0; openDirect(); } else if (embed != null) openEmbed(); });

        trailerAdArea = new LinearLayout(this);
        trailerAdArea.setOrientation(LinearLayout.VERTICAL);
        trailerAdArea.setPadding(0, 0, 0, 0);
        trailerAdArea.setVisibility(View.GONE);
        regular.addView(trailerAdArea, new LinearLayout.LayoutParams(-1, -2));
        loadTrailerAd();
        // Restores the ad the carousel last showed, using the id saved in onSaveInstanceState, or
        // an empty string when none was saved.
        if (state != null) trailerCarousel.restoreId(state.getString("ad_id", ""));

        source = getIntent().getStringExtra("trailer_url");
        embed = embedUrl(source);
        // After recreation openDirect resumes at the saved position and on the layout that was
        // last in use.
        if (state != null) { position = state.getLong("position"); texture = state.getBoolean("texture"); }
        // An embed link takes precedence over the direct check; a link matching neither leaves
        // playerHolder empty and only shows the message.
        if (embed != null) openEmbed();
        else if (directVideo(source)) openDirect();
        else status.setText("Le lien de cette bande-annonce n’est pas compatible avec le lecteur intégré.");
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel with +0.5; e.g. 50 dp at density 2.75
     * is 137.5 + 0.5 = 138 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * 16:9 height from the screen width, clamped to 180–300 dp; at density 3 a 1080 px width gives
     * 607 px, inside 540–900, while a 2000 px landscape width gives 1125, clamped to 900.
     */
    private int videoHeight() { return Math.max(dp(180), Math.min(dp(300), (int) (getResources().getDisplayMetrics().widthPixels * 9f / 16f))); }

    private TextView label(String value, int size) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(size);
        t.setPadding(dp(18), dp(12), dp(18), dp(12));
        return t;
    }

    /**
     * Each button is a label with a rounded, outlined background wrapped in a ripple; buttons are
     * appended to regular in call order, which fixes their place in the column.
     */
    private void addButton(String value, Runnable action) {
        TextView t = label(value, 15);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(50));
        GradientDrawable face = new GradientDrawable();
        face.setColor(Color.rgb(29, 32, 44));
        face.setCornerRadius(dp(12));
        face.setStroke(dp(1), Color.rgb(216, 175, 92));
        t.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(70, 255, 255, 255)), face, null));
        t.setClickable(true); t.setFocusable(true);
        t.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(16), dp(5), dp(16), dp(7));
        regular.addView(t, lp);
    }

    private AdCarousel trailerCarousel;
    private LinearLayout trailerAdArea;
    /**
     * Called once from onCreate; the carousel starts active unless paused, and fullscreen changes
     * and lifecycle methods toggle it afterwards.
     */
    private void loadTrailerAd() {
        trailerCarousel = new AdCarousel(this, "trailer_banner");
        trailerCarousel.setPadding(dp(12), dp(8), dp(12), dp(15));
        trailerAdArea.addView(trailerCarousel, new LinearLayout.LayoutParams(-1, -2));
        trailerAdArea.setVisibility(View.VISIBLE);
        trailerCarousel.setActive(!paused);
    }

    /**
     * Matches the domain itself or any subdomain; the leading dot keeps a host such as
     * notyoutube.com from matching youtube.com.
     */
    private static boolean host(String h, String domain) {
        return domain.equals(h) || h.endsWith("." + domain);
    }

    /**
     * Turns a YouTube or Vimeo link into an embed-player URL, or returns null. Only https links
     * without user info pass. The YouTube id is the first youtu.be segment, the v parameter of
     * /watch, or the segment after /embed, /shorts, /live or /v; e.g. /shorts/abcdefghijk gives
     * abcdefghijk. Vimeo uses the last all-digit segment of up to 15 digits. Any exception while
     * parsing, including a null raw, ends in null.
     */
    static String embedUrl(String raw) {
        try {
            Uri u = Uri.parse(raw);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null) return null;
            String h = u.getHost().toLowerCase(Locale.ROOT);
            String p = u.getPath() == null ? "" : u.getPath(), id = null;
            if (host(h, "youtube.com") || host(h, "youtube-nocookie.com") || host(h, "youtu.be")) {
                // A leading slash makes parts[0] empty, so the first real segment is parts[1].
                String[] parts = p.split("/");
                if (host(h, "youtu.be") && parts.length > 1) id = parts[1];
                else if (p.equals("/watch")) id = u.getQueryParameter("v");
                else if (parts.length > 2 && (parts[1].equals("embed") || parts[1].equals("shorts") || parts[1].equals("live") || parts[1].equals("v"))) id = parts[2];
                // Requiring exactly 11 characters from the id alphabet also keeps quotes and other
                // characters out of the URL and the HTML built from it.
                if (id != null && id.matches("[A-Za-z0-9_-]{11}"))
                    return "https://www.youtube-nocookie.com/embed/" + id + "?playsinline=1&rel=0&enablejsapi=1&origin=https%3A%2F%2Ftrailers.example";
            }
            if (host(h, "vimeo.com")) {
                // Later numeric segments overwrite earlier ones, so /123/456 gives 456.
                for (String part : p.split("/")) if (part.matches("[0-9]{1,15}")) id = part;
                if (id != null) return "https://player.vimeo.com/video/" + id + "?playsinline=1&dnt=1";
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * True only for https links without user info whose path ends in .mp4, .webm or .m3u8 in any
     * case; the query is not part of the path, so /a.mp4?x=1 still matches.
     */
    private static boolean directVideo(String raw) {
        try {
            Uri u = Uri.parse(raw); String p = u.getPath();
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && p != null
                && (p.toLowerCase(Locale.ROOT).endsWith(".mp4") || p.toLowerCase(Locale.ROOT).endsWith(".webm")
                || p.toLowerCase(Locale.ROOT).endsWith(".m3u8"));
        } catch (Exception ignore) { return false; }
    }

    private ExoPlayer player;
    private PlayerView playerView;
    private long position;

    private void openDirect() {
        firstFrame = false;
        // Cross-protocol redirects are refused, so an https source cannot move to plain http;
        // timeouts are 12 s to connect and 18 s per read.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("CTC-Cinema-Android/4.0")
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(18000)
                .setAllowCrossProtocolRedirects(false);

        // Decoder fallback lets the player try a lower-priority decoder when the first one fails
        // to initialise.
        player = new ExoPlayer.Builder(this,
                new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .build();
        // attachPlayerView picks the surface or texture layout from the current texture flag.
        attachPlayerView();

        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                firstFrame = true;
                timer.removeCallbacks(frameWatchdog);
                status.setText("Bande-annonce · lecture dans l’application");
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                timer.removeCallbacks(frameWatchdog);
                // The 12-second watchdog runs only while playing with no frame yet; pausing
                // cancels it.
                if (playing && !firstFrame) timer.postDelayed(frameWatchdog, 12000);
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) status.setText("Chargement de la vidéo…");
                // READY also arms the watchdog, covering readiness reached without a change in
                // isPlaying.
                if (state == Player.STATE_READY && !firstFrame) {
                    timer.removeCallbacks(frameWatchdog);
                    timer.postDelayed(frameWatchdog, 12000);
                }
                if (state == Player.STATE_ENDED) status.setText("Fin de la bande-annonce");
            }

            @Override public void onTracksChanged(Tracks tracks) {
                // Pauses when tracks are known but none is a supported video track, e.g. an
                // audio-only file or an unsupported codec; an empty Tracks, before any are known,
                // is ignored.
                if (!tracks.isEmpty() && !(tracks.containsType(C.TRACK_TYPE_VIDEO) && tracks.isTypeSupported(C.TRACK_TYPE_VIDEO))) {
                    player.pause();
                    timer.removeCallbacks(frameWatchdog);
                    status.setText("La piste vidéo de ce fichier est absente ou non compatible avec ce téléphone. CTC doit vérifier le fichier de la bande-annonce.");
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                timer.removeCallbacks(frameWatchdog);
                status.setText("La vidéo n’a pas pu être lue. Vérifiez la connexion puis relancez le lecteur. Code : " + error.getErrorCodeName());
            }
        });

        player.setMediaItem(MediaItem.fromUri(source));
        // position is 0 on a fresh start, restored from saved state, or left by releasePlayer;
        // seeking before prepare makes loading start there.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * The old view is detached from the player before it is removed, so only the newly inflated
     * view holds the player.
     */
    private void attachPlayerView() {
        if (playerView != null) playerView.setPlayer(null);
        playerHolder.removeAllViews();
        playerView = (PlayerView) getLayoutInflater().inflate(texture ? R.layout.player_texture : R.layout.player_surface, playerHolder, false);
        playerHolder.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        playerView.setPlayer(player);
    }

    /**
     * Keeps the same player and position and swaps only the rendering view, clearing firstFrame
     * and re-arming the watchdog, so a second failure on texture reaches the watchdog's pause
     * branch.
     */
    private void switchSurface(boolean alternative) {
        if (player == null) return;
        texture = alternative;
        firstFrame = false;
        timer.removeCallbacks(frameWatchdog);
        attachPlayerView();
        player.play();
        status.setText("Rétablissement de l’image…");
        timer.postDelayed(frameWatchdog, 12000);
    }

    private void openEmbed() {
        // A fullscreen custom view belongs to the old WebView, so fullscreen is closed before that
        // WebView is destroyed.
        if (fullscreen != null) closeFullscreen();
        destroyWeb();
        playerHolder.removeAllViews();
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setLayerType(webAlternate ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Playback has to start from a tap inside the page, which the status text asks for.
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        web.setWebViewClient(new WebViewClient() {
            // Returning true for main-frame navigations keeps the WebView on the generated page;
            // subframe loads return false and proceed inside the iframe.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame(); }
            @Override public void onPageFinished(WebView view, String url) { status.setText("Appuyez sur Lecture. Le lecteur reste dans l’application."); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) status.setText("Lecteur indisponible. Vérifiez la connexion puis relancez la vidéo.");
            }
            // Returning true reports the renderer crash as handled so the app keeps running; the
            // dead WebView must not be used again, so it is destroyed and the user relaunches.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                destroyWeb();
                status.setText("Le lecteur s’est arrêté. Appuyez sur Relancer la vidéo.");
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is dismissed at once through
                // its own callback.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                enterFullscreen(view, callback);
            }
            @Override public void onHideCustomView() { closeFullscreen(); }
        });
        playerHolder.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // The page is a single iframe filling the viewport, with embed as its src and fullscreen
        // and autoplay allowed.
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'>"
            + "<style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:#000}"
            + "iframe{display:block;position:absolute;inset:0;width:100%;height:100%;border:0}</style></head><body>"
            + "<iframe title='Bande-annonce' referrerpolicy='strict-origin-when-cross-origin' "
            + "allow='autoplay; encrypted-media; picture-in-picture; fullscreen' allowfullscreen src='" + embed + "'></iframe>"
            + "</body></html>";
        // The https base URL gives the page an https origin matching the origin parameter written
        // into YouTube embed URLs.
        web.loadDataWithBaseURL("https://trailers.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Serves both playerHolder, with a null callback, and WebView custom views. The carousel is
     * deactivated first, even when fullscreen is already open and the call returns early.
     */
    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (trailerCarousel != null) trailerCarousel.setActive(false);
        if (fullscreen != null) return;
        fullscreenCallback = callback;
        // A view can have only one parent, and addView throws if it already has one, so it is
        // detached first.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        fullscreen = new FrameLayout(this);
        fullscreen.setBackgroundColor(Color.BLACK);
        // The overlay is added last to root, so it draws above the hidden column.
        fullscreen.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullscreen, new FrameLayout.LayoutParams(-1, -1));
        regular.setVisibility(View.GONE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void closeFullscreen() {
        if (fullscreen == null) return;
        if (trailerCarousel != null) trailerCarousel.setActive(!paused);
        // Checked before removeAllViews, which detaches the holder and clears its parent.
        boolean ownsHolder = playerHolder.getParent() == fullscreen;
        fullscreen.removeAllViews();
        root.removeView(fullscreen);
        fullscreen = null;
        // Put the player back at its original slot, below the back button and title.
        if (ownsHolder) regular.addView(playerHolder, 2, new LinearLayout.LayoutParams(-1, videoHeight()));
        regular.setVisibility(View.VISIBLE);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(originalOrientation);
        // The callback is cleared before it runs, so a re-entrant onHideCustomView finds
        // fullscreen null and returns without calling it twice.
        if (fullscreenCallback != null) { WebChromeClient.CustomViewCallback cb = fullscreenCallback; fullscreenCallback = null; cb.onCustomViewHidden(); }
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Outside fullscreen, the holder is resized to the 16:9 height of the new width; in
        // fullscreen the overlay already fills root.
        if (fullscreen == null && playerHolder != null) {
            ViewGroup.LayoutParams p = playerHolder.getLayoutParams();
            p.height = videoHeight(); playerHolder.setLayoutParams(p);
        }
    }

    /**
     * Saves the position before release so a later openDirect resumes there; a second call only
     * removes pending watchdog posts.
     */
    private void releasePlayer() {
        if (player != null) {
            position = player.getCurrentPosition();
            if (playerView != null) playerView.setPlayer(null);
            player.release();
            player = null;
        }
        timer.removeCallbacks(frameWatchdog);
    }

    private void destroyWeb() {
        if (web != null) {
            // web is cleared first so later calls such as onPause see no WebView; the old one is
            // detached from its parent and then blanked, paused and destroyed.
            WebView old = web; web = null;
            if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
            old.stopLoading(); old.loadUrl("about:blank"); old.onPause(); old.destroy();
        }
    }

    /**
     * The watchdog is cancelled because a paused player is not a missing-frame failure, and the
     * position is stored for saved state and restarts.
     */
    @Override protected void onPause() {
        super.onPause();
        paused = true;
        if (trailerCarousel != null) trailerCarousel.setActive(false);
        timer.removeCallbacks(frameWatchdog);
        if (player != null) { position = player.getCurrentPosition(); player.pause(); }
        // Ask embedded YouTube and Vimeo players to pause.
        if (web != null) { web.onPause(); web.evaluateJavascript("document.querySelectorAll('iframe').forEach(function(f){f.contentWindow.postMessage(JSON.stringify({event:'command',func:'pauseVideo',args:[]}),'*');f.contentWindow.postMessage(JSON.stringify({method:'pause'}),'*');});", null); }
    }
    /**
     * The carousel resumes only outside fullscreen; the direct player is not restarted here and
     * stays paused until the user plays it.
     */
    @Override protected void onResume() { super.onResume(); paused = false; if (trailerCarousel != null) trailerCarousel.setActive(fullscreen == null); if (web != null) web.onResume(); }
    /**
     * Saves the live position when a player exists, otherwise the last stored one.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putLong("position", player != null ? player.getCurrentPosition() : position); state.putBoolean("texture", texture); if (trailerCarousel != null) state.putString("ad_id", trailerCarousel.currentId()); }
    /**
     * Back leaves fullscreen first and finishes the activity only from the normal layout.
     */
    @Override public void onBackPressed() { if (fullscreen != null) closeFullscreen(); else super.onBackPressed(); }
    /**
     * All pending timer messages are dropped first; fullscreen is closed before the player and
     * WebView are torn down, so the moved views return to the column while still alive.
     */
    @Override protected void onDestroy() { paused = true; if (trailerCarousel != null) trailerCarousel.setActive(false); timer.removeCallbacksAndMessages(null); closeFullscreen(); releasePlayer(); destroyWeb(); super.onDestroy(); }
}
