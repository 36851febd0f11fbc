/*
 * Shows a rotating strip of image ads for one placement, kept as a list of feed items with a
 * current index. load fetches the feed on the shared IO executor, update filters and copies the
 * items, prune drops expired ones, show reuses a cached bitmap or decodes one in the background,
 * and present sizes the frame and displays it. A main-looper handler runs rotation (tick) and feed
 * refresh (refresh), and schedule reposts both; setActive and window attach/detach gate all of it.
 * Bumping requestSerial makes any pending image result be discarded. The decoded-bitmap cache is
 * static, so every carousel shares it.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ad carousel with local rotation, image cache and accessibility fallback. */
final class AdCarousel extends LinearLayout {
    /**
     * The budget is 6144 units and sizeOf counts kilobytes, so about 6 MB of decoded pixels are
     * shared by all instances; every access is synchronized because background threads put into
     * it.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(6144) {
                @Override protected int sizeOf(String k, Bitmap b) {
                    // The floor of 1 keeps very small bitmaps from costing nothing, e.g. 600 bytes
                    // / 1024 = 0, which becomes 1.
                    return Math.max(1, b.getByteCount() / 1024);
                }
            };
    private final Activity activity;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final FrameLayout pictureFrame;
    private final ImageView backdrop;
    private final ImageView picture;
    private final TextView status;
    private final LinearLayout controls;
    private final TextView previous, position, pause, next;
    private final List<JSONObject> ads = new ArrayList<JSONObject>();
    /**
     * Ids of ads whose image failed to download or decode; move, prefetchNext and the failure path
     * in show skip them, and update clears the set.
     */
    private final HashSet<String> failed = new HashSet<String>();
    private final String placement;
    private Bitmap currentBitmap;
    private android.animation.ValueAnimator heightAnimator;
    private int index;
    /**
     * Server clock minus local clock in milliseconds, added to local time when comparing against
     * ad end times given in server seconds.
     */
    private long offset;
    private int interval = 5000;
    private boolean autoplay = true;
    private boolean active;
    private boolean attached;
    private boolean ready;
    private boolean manualPause;
    private boolean prefetching;
    /**
     * Bumped whenever displayed content is invalidated; an image callback applies its result only
     * if the serial it captured still matches.
     */
    private int requestSerial;
    /**
     * Local time before which load returns without fetching, set 30 s ahead after a failed fetch.
     */
    private long retryAt;
    /**
     * Local time at which the current feed expires; 0 means no feed has arrived yet, which prune
     * and load treat as not expired.
     */
    private long validUntil;
    /**
     * Local time until which automatic rotation is held after a touch, tap or manual navigation.
     */
    private long userPauseUntil;
    private boolean loading;
    private float downX, downY;
    private boolean horizontalGesture;
    /**
     * Reschedules itself through schedule even when canRotate refuses, so rotation resumes on a
     * later tick once the blocking condition clears.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            prune();
            if (canRotate()) move(1, false);
            schedule();
        }
    };
    private final Runnable refresh = new Runnable() {
        @Override public void run() { load(); }
    };

    /**
     * Builds a title, a picture frame with three layers (cropped backdrop, dark shade, fitted
     * picture), a status line and a control row. The view stays GONE until show has an ad.
     */
    AdCarousel(Activity a, String placement) {
        super(a); activity = a; this.placement = placement;
        setOrientation(VERTICAL); setVisibility(GONE);
        TextView label = label(a.getString(R.string.ctc_account_057), 10);
        label.setTextColor(NativeActivity.MUTED); addView(label,
                new LayoutParams(-1,-2));
        pictureFrame = new FrameLayout(a);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(NativeActivity.PANEL); frame.setCornerRadius(dp(8));
        pictureFrame.setBackground(frame); pictureFrame.setClipToOutline(true);
        backdrop = new ImageView(a); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pictureFrame.addView(backdrop, new FrameLayout.LayoutParams(-1,-1));
        View shade = new View(a); shade.setBackgroundColor(Color.argb(155,12,13,20));
        pictureFrame.addView(shade, new FrameLayout.LayoutParams(-1,-1));
        picture = new ImageView(a);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pictureFrame.addView(picture, new FrameLayout.LayoutParams(-1,-1));
        pictureFrame.setFocusable(true); pictureFrame.setClickable(true);
        // 95 dp is only the starting height; sizeFor replaces it once a width and a bitmap are
        // known.
        addView(pictureFrame, new LayoutParams(-1,dp(95)));
        status = label(a.getString(R.string.ctc_account_058), 11);
        status.setTextColor(Color.LTGRAY); status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        addView(status, new LayoutParams(-1,-2));
        controls = new LinearLayout(a); controls.setGravity(Gravity.CENTER);
        previous = label("‹", 25); next = label("›", 25);
        position = label("", 12); pause = label(a.getString(R.string.ctc_account_059), 12);
        for (TextView t : new TextView[] { previous, next, pause }) {
            t.setGravity(Gravity.CENTER); t.setFocusable(true); t.setClickable(true);
            // 48 dp minimum keeps each control a usable touch target.
            t.setMinHeight(dp(48));
        }
        previous.setContentDescription(a.getString(R.string.ctc_account_061));
        next.setContentDescription(a.getString(R.string.ctc_account_062));
        controls.addView(previous, new LayoutParams(dp(48),dp(48)));
        controls.addView(position, new LayoutParams(0,-2,1));
        controls.addView(pause, new LayoutParams(dp(76),dp(48)));
        controls.addView(next, new LayoutParams(dp(48),dp(48)));
        addView(controls, new LayoutParams(-1,-2));
        previous.setOnClickListener(v -> move(-1, true));
        next.setOnClickListener(v -> move(1, true));
        // Toggles the pause flag and its label; canRotate reads the flag on the next tick, and
        // schedule restarts the timers.
        pause.setOnClickListener(v -> { manualPause = !manualPause;
            pause.setText(a.getString(manualPause ? R.string.ctc_account_060
                    : R.string.ctc_account_059)); schedule(); });
        // Opens link_url only if AdFeed.https accepts it, but any tap holds rotation for 15 s. An
        // exception from startActivity, such as no app to handle the URI, is ignored.
        pictureFrame.setOnClickListener(v -> {
            prune();
            if (!ready || ads.isEmpty()) return;
            String link = ads.get(index).optString("link_url");
            userPauseUntil = System.currentTimeMillis() + 15_000L;
            if (AdFeed.https(link)) {
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
                catch (Exception ignored) { }
            }
        });
        // Returning true for every event keeps the whole gesture here, so this listener alone
        // decides between swipe and tap.
        pictureFrame.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX(); downY = e.getY(); horizontalGesture = false;
                userPauseUntil = System.currentTimeMillis() + 15_000L;
                return true;
            }
            float dx = e.getX() - downX, dy = e.getY() - downY;
            // A move becomes a swipe once x travel exceeds 12 dp and outweighs y travel; the
            // parent, such as a scrolling container, is then told not to steal the gesture.
            if (e.getAction() == MotionEvent.ACTION_MOVE
                    && Math.abs(dx) > dp(12) && Math.abs(dx) > Math.abs(dy)) {
                horizontalGesture = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                // A swipe longer than 30 dp changes ad: dragging left by 40 dp gives dx < 0 and
                // move(1, true). A release that never swiped and stayed within 12 dp on both axes
                // is a tap and runs the click listener through performClick.
                if (horizontalGesture && Math.abs(dx) > dp(30))
                    move(dx < 0 ? 1 : -1, true);
                else if (!horizontalGesture && Math.abs(dx) < dp(12)
                        && Math.abs(dy) < dp(12)) v.performClick();
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                horizontalGesture = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        });
    }
    private TextView label(String text, int sp) {
        TextView t = new TextView(activity); t.setText(text);
        t.setTextSize(sp); t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }
    /**
     * Rounds to whole pixels, e.g. dp(12) at density 2.75 is 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    /**
     * Only width changes matter, because the frame height derives from width; resizing here skips
     * the animation.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w != ow && w > 0) sizeFor(currentBitmap, false);
    }
    /**
     * Returns the height showing the image at full width, kept at least fallback and then capped
     * at maximum; bad sizes return fallback, never below 1. Example: width 1000, image 1200x600
     * gives 500, and with fallback 250 and maximum 900 the result is 500.
     */
    static int suggestedHeight(int availableWidth, int fallback, int imageWidth,
            int imageHeight, int maximum) {
        if (availableWidth <= 0 || fallback <= 0 || imageWidth <= 0 || imageHeight <= 0)
            return Math.max(1, fallback);
            double exact = availableWidth * ((double) imageHeight / imageWidth);
        return (int) Math.min(maximum, Math.max(fallback, exact));
    }
    private void sizeFor(Bitmap bitmap, boolean animated) {
        // Width excludes padding; before the first layout it is 0 and nothing changes.
        int width = getWidth() - getPaddingLeft() - getPaddingRight(); if (width <= 0) return;
        int fallback = Math.max(dp(90), width / 4);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean ticketBanner = placement.equals("ticketing_banner");
        // The cap depends on placement: ticketing 260 dp or 34% of screen height, trailer 300 dp
        // or 38%, others 380 dp or 49%, whichever is smaller. Example: 2400 px screen at density 3
        // for another placement gives min(1140, 1176) = 1140 px. The result is never below
        // fallback.
        int maxDp = ticketBanner ? 260
                : placement.equals("trailer_banner") ? 300 : 380;
        float screenShare = ticketBanner ? 0.34f
                : placement.equals("trailer_banner") ? 0.38f : 0.49f;
        int maximum = Math.max(fallback, Math.min(dp(maxDp), Math.round(screenHeight * screenShare)));
        int target = bitmap == null ? fallback : suggestedHeight(width, fallback,
                bitmap.getWidth(), bitmap.getHeight(), maximum);
        LayoutParams params = (LayoutParams) pictureFrame.getLayoutParams();
        // Returning when already at target avoids restarting an animation on repeated calls.
        if (params.height == target) return;
        if (heightAnimator != null) { heightAnimator.cancel(); heightAnimator = null; }
        // Animation requires a system animator scale above 0; if the setting can't be read,
        // animation stays enabled.
        boolean enabled = true; try { enabled = Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f; } catch (Exception ignored) {}
        AccessibilityManager am = (AccessibilityManager)
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (animated && enabled && active && attached && (am == null || !am.isTouchExplorationEnabled())) {
            heightAnimator = android.animation.ValueAnimator.ofInt(params.height, target);
            heightAnimator.setDuration(190);
            heightAnimator.addUpdateListener(animation -> {
                LayoutParams updated = (LayoutParams) pictureFrame.getLayoutParams();
                updated.height = (Integer) animation.getAnimatedValue();
                pictureFrame.setLayoutParams(updated);
            });
            heightAnimator.start();
        } else { params.height = target; pictureFrame.setLayoutParams(params); }
    }
    /**
     * Activation while attached prunes, reloads if the feed has expired (always on first use,
     * since validUntil starts at 0), and restarts timers; deactivation removes every pending tick
     * and refresh.
     */
    void setActive(boolean value) {
        active = value;
        if (value && attached) { prune(); if (System.currentTimeMillis() >= validUntil) load(); schedule(); }
        else timer.removeCallbacksAndMessages(null);
    }
    /**
     * When the list is empty, falls back to the tag set by show or restoreId, so a remembered
     * position survives until the next feed.
     */
    String currentId() { return ads.isEmpty() ? (getTag() instanceof String ? (String) getTag() : "")
            : ads.get(index).optString("ad_id"); }
    void restoreId(String id) { setTag(id); }
    /**
     * Rebuilds the list from a response, keeping the current ad selected when its id is still
     * present.
     */
    void update(JSONObject response) {
        String keepId = currentId(); if (keepId.isEmpty() && getTag() instanceof String) keepId = (String) getTag();
        JSONObject group = AdFeed.placement(response, placement);
        JSONArray raw = J.array(group, "items");
        ads.clear(); HashSet<String> ids = new HashSet<String>();
        // Keeps at most 100 items, skipping non-objects, repeated ids and image URLs that
        // AdFeed.https rejects. Kept items are copied before ad_id is written into them.
        for (int i = 0; i < raw.length() && ads.size() < 100; i++) {
            JSONObject item = raw.optJSONObject(i); if (item == null) continue;
            // Without ad_id an id is built from placement and numeric id, e.g. placement "x" and
            // id 7 give "x:7".
            String id = item.optString("ad_id", placement + ":" + item.optInt("id"));
            if (!ids.add(id) || !AdFeed.https(item.optString("image_url"))) continue;
            item = J.copy(item); J.put(item, "ad_id", id); ads.add(item);
        }
        // server_time is in seconds; when missing, local time is used and offset comes out near 0.
        offset = response.optLong("server_time", System.currentTimeMillis() / 1000L) * 1000L
                - System.currentTimeMillis();
        // Server valid_until is converted to local time by subtracting offset, then capped at 60 s
        // from now. Example: server 30 s ahead, valid_until at server now + 40 s gives local now +
        // 10 s.
        validUntil = Math.min(System.currentTimeMillis() + 60_000L,
                group.optLong("valid_until", System.currentTimeMillis() / 1000L + 60L)
                * 1000L - offset);
        autoplay = group.optBoolean("autoplay", true);
        // Clamped to 4 to 10 s, e.g. 2000 becomes 4000 and 15000 becomes 10000.
        interval = Math.max(4_000, Math.min(10_000, group.optInt("interval_ms", 5000)));
        // The failed set is cleared so every ad in the new feed gets a fresh attempt.
        failed.clear(); index = 0; for (int i = 0; i < ads.size(); i++)
            if (ads.get(i).optString("ad_id").equals(keepId)) { index = i; break; }
        prune(); show(); schedule();
    }
    /**
     * Drops ads whose end time has passed in server time, keeps the current ad selected if it
     * survives, and clears everything once the whole feed has expired.
     */
    private void prune() {
        long now = System.currentTimeMillis() + offset;
        String keepId = currentId();
        // A missing end_at_epoch uses a default that, times 1000, is 9223372036854775000, just
        // under Long.MAX_VALUE, so it never overflows and never expires.
        ads.removeIf(ad -> ad.optLong("end_at_epoch", 9223372036854775L) * 1000L <= now);
        // No break, so the last match wins; ids are unique after update. If the current ad was
        // removed, index falls back to 0.
        index = 0; for (int i = 0; i < ads.size(); i++) if (ads.get(i).optString("ad_id").equals(keepId)) index = i;
        if (System.currentTimeMillis() >= validUntil && validUntil > 0) {
            // Never display expired media while waiting for the network.
            ads.clear(); requestSerial++; ready = false; picture.setImageDrawable(null);
            backdrop.setImageDrawable(null); currentBitmap = null; setVisibility(GONE);
            if (active && attached) load();
        }
        if (ads.isEmpty()) { setVisibility(GONE); picture.setImageDrawable(null);
            backdrop.setImageDrawable(null); currentBitmap = null;
            ready = false; }
        else if (!currentId().equals(keepId)) show();
    }
    /**
     * Returns when a fetch is already running, the view is detached or inactive, or the retry
     * delay has not passed.
     */
    void load() {
        if (loading || !attached || !active || System.currentTimeMillis() < retryAt) return;
        if (validUntil > 0 && System.currentTimeMillis() >= validUntil) {
            ads.clear(); requestSerial++; picture.setImageDrawable(null);
            backdrop.setImageDrawable(null); currentBitmap = null; ready = false; setVisibility(GONE); }
        loading = true;
        // The fetch runs off the main thread, and any exception becomes a null result. The outcome
        // is applied on the UI thread only while the view is attached and the activity is alive.
        CtcApi.IO.execute(() -> { JSONObject response = null;
            try { response = AdFeed.fetch(); } catch (Exception ignored) { }
            JSONObject result = response;
            activity.runOnUiThread(() -> { loading = false;
                if (!attached || activity.isDestroyed() || activity.isFinishing()) return;
                // On success retryAt is cleared and update reschedules everything. On failure the
                // next try is 30 s away and current media stays until its validity ends.
                if (result != null) { retryAt = 0; update(result); }
                else { retryAt = System.currentTimeMillis() + 30_000L;
                    // Remove media only once its validity has ended.
                    if (System.currentTimeMillis() >= validUntil) {
                        ads.clear(); picture.setImageDrawable(null); backdrop.setImageDrawable(null);
                        currentBitmap = null; ready = false; setVisibility(GONE); }
                    timer.removeCallbacks(refresh);
                    if (active) timer.postDelayed(refresh, 30_000L); }
            });
        });
    }
    /**
     * Rotation also needs window focus, no focus inside the carousel, no touch exploration, a
     * nonzero animator scale and the picture fully on screen.
     */
    private boolean canRotate() {
        if (!active || !attached || !autoplay || manualPause || pictureFrame.hasFocus()
                || controls.hasFocus() || ads.size() < 2 || !ready
                || System.currentTimeMillis() < userPauseUntil || !hasWindowFocus()) return false;
        AccessibilityManager am = (AccessibilityManager)
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null && am.isTouchExplorationEnabled()) return false;
        try { if (Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) return false; }
        catch (Exception ignored) { }
        android.graphics.Rect visible = new android.graphics.Rect();
        // The picture counts as fully shown only when its whole height is inside the visible
        // rectangle.
        return picture.getGlobalVisibleRect(visible) && visible.height() >= picture.getHeight();
    }
    /**
     * Posts tick after one interval and refresh 5 s before validUntil when more than 10 s remain,
     * otherwise at validUntil, never earlier than retryAt, clamped to 1 to 60 s. Example: before
     * any feed validUntil is 0, so refresh fires after 1 s.
     */
    private void schedule() { timer.removeCallbacks(tick); timer.removeCallbacks(refresh);
        if (active && attached) { timer.postDelayed(tick, interval);
            long now = System.currentTimeMillis();
            long endsAt = validUntil - (validUntil - now > 10_000L ? 5_000L : 0L);
            long nextRefresh = Math.max(1_000L, Math.max(endsAt, retryAt) - now);
            timer.postDelayed(refresh, Math.min(60_000L, nextRefresh)); } }
    /**
     * Steps by delta with wraparound, skipping failed ids and testing at most size positions.
     * Example: size 3, index 0, delta -1 gives (0 - 1 + 3) % 3 = 2.
     */
    private void move(int delta, boolean user) {
        if (ads.size() < 2) return;
        if (user) userPauseUntil = System.currentTimeMillis() + 15_000L;
        int tested = 0;
        do { index = (index + delta + ads.size()) % ads.size(); tested++; }
        while (failed.contains(currentId()) && tested < ads.size());
        // When every position was tested and the landing ad also failed, nothing is shown.
        if (tested < ads.size() || !failed.contains(currentId())) show();
        schedule();
    }
    /**
     * Clears the picture and bumps the serial before loading, so an older download can't overwrite
     * this ad.
     */
    private void show() {
        requestSerial++; ready = false; picture.setImageDrawable(null);
        backdrop.setImageDrawable(null); currentBitmap = null;
        if (ads.isEmpty()) { setVisibility(GONE); return; }
        // The tag mirrors the shown id so currentId still works after the list empties.
        setTag(currentId()); setVisibility(VISIBLE); controls.setVisibility(ads.size() <= 1 ? GONE : VISIBLE);
        JSONObject ad = ads.get(index); String id = ad.optString("ad_id"), url = ad.optString("image_url");
        int serial = requestSerial;
        position.setText((index + 1) + " / " + ads.size());
        position.setContentDescription("Publicité " + (index + 1) + " sur " + ads.size());
        picture.setContentDescription("Publicité : " + ad.optString("title", "CTC CINÉMA"));
        status.setText(activity.getString(R.string.ctc_account_058));
        // A cache hit is presented at once, without a background load.
        Bitmap cached; synchronized (CACHE) { cached = CACHE.get(url); }
        if (cached != null) { present(cached); return; }
        // A decoded bitmap is cached even if it arrives too late to show, so later shows get a
        // cache hit.
        CtcApi.IO.execute(() -> { Bitmap loaded = bitmap(url); if (loaded != null) synchronized (CACHE) { CACHE.put(url, loaded); }
            // The result is dropped if the view detached, a newer show started, or the current ad
            // changed.
            activity.runOnUiThread(() -> { if (!attached || serial != requestSerial || !currentId().equals(id)) return;
                // A failure marks the id and hides the carousel if every ad failed; otherwise the
                // loop reaches a non-failed ad (at least one exists) and shows it.
                if (loaded != null) present(loaded); else { failed.add(id); status.setText(activity.getString(R.string.ctc_account_063));
                    if (failed.size() >= ads.size()) { setVisibility(GONE); ready = false; }
                    else { do { index = (index + 1) % ads.size(); } while (failed.contains(currentId())); show(); } } });
        });
    }
    /**
     * Resizes the frame with animation, then recomputes the planned height to choose between
     * filling the frame and fitting the image over a backdrop.
     */
    private void present(Bitmap bitmap) {
        picture.animate().cancel(); picture.setAlpha(1f); currentBitmap = bitmap;
        sizeFor(bitmap, true);
        int width = getWidth()-getPaddingLeft()-getPaddingRight();
        int fallback = Math.max(dp(90), width / 4);
        int maximum = Math.max(dp(90), Math.min(
                dp(placement.equals("ticketing_banner") ? 260
                        : placement.equals("trailer_banner") ? 300 : 380),
                Math.round(getResources().getDisplayMetrics().heightPixels
                * (placement.equals("ticketing_banner") ? 0.34f
                : placement.equals("trailer_banner") ? 0.38f : 0.49f))));
        int planned = suggestedHeight(Math.max(1, width), fallback,
                bitmap.getWidth(), bitmap.getHeight(), maximum);
        // Within 8% of the box ratio the image fills by cropping and the backdrop hides. Example:
        // box 1000x500 is 2.0 and a 1200x600 image is 2.0, so it fills; a 600x600 image in a
        // 1000x900 box is 0.9 off by 10%, so it is fitted over a cropped copy.
        float imageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float boxRatio = width > 0 && planned > 0 ? width / (float) planned : imageRatio;
        boolean naturalFits = Math.abs((imageRatio / boxRatio) - 1) < 0.08f;
        backdrop.setVisibility(naturalFits ? GONE : VISIBLE);
        if (!naturalFits) backdrop.setImageBitmap(bitmap); else backdrop.setImageDrawable(null);
        picture.setScaleType(naturalFits ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        picture.setImageBitmap(bitmap);
        // ready allows taps and rotation; the next image starts prefetching now.
        status.setText(" "); ready = true; prefetchNext();
        // The fade-in from 0.65 alpha runs only if the animator scale reads above 0; here an
        // unreadable setting disables it.
        boolean enabled = false; try { enabled = Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f; } catch (Exception ignored) {}
        AccessibilityManager am = (AccessibilityManager)
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (enabled && (am == null || !am.isTouchExplorationEnabled())) {
            picture.setAlpha(.65f); picture.animate().alpha(1f).setDuration(180).start();
        }
    }
    /**
     * Warms the cache for the ad after the current one, one download at a time, skipping failed or
     * cached ads. A failed download marks the id so move skips it.
     */
    private void prefetchNext() {
        if (prefetching || !active || !attached || ads.size() < 2) return;
        final JSONObject next = ads.get((index + 1) % ads.size());
        String url = next.optString("image_url"), id = next.optString("ad_id");
        if (failed.contains(id)) return;
        synchronized (CACHE) { if (CACHE.get(url) != null) return; }
        prefetching = true;
        CtcApi.IO.execute(() -> { Bitmap loaded = bitmap(url); if (loaded != null)
                synchronized (CACHE) { CACHE.put(url, loaded); }
            activity.runOnUiThread(() -> { prefetching = false; if (attached && loaded == null) failed.add(id); });
        });
    }
    /**
     * Fetches only URLs accepted by AdFeed.https, without following redirects, with 8 s connect
     * and 10 s read timeouts. A non-200 code or a declared length over 3 MB returns null, and
     * reading stops at 3 MB.
     */
    private static Bitmap bitmap(String address) {
        HttpURLConnection c = null;
        try { if (!AdFeed.https(address)) return null;
            c = (HttpURLConnection) new URL(address).openConnection(); c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8_000); c.setReadTimeout(10_000); c.setUseCaches(false);
            if (c.getResponseCode() != 200 || c.getContentLengthLong() > 3L * 1024 * 1024) return null;
            byte[] data = CtcApi.readLimited(c.getInputStream(), 3 * 1024 * 1024);
            BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, probe);
            // Bounds are decoded first, rejecting empty images and those over 100 million pixels
            // before any pixel memory is used.
            if (probe.outWidth < 1 || probe.outHeight < 1 || probe.outWidth * (long) probe.outHeight > 100_000_000L) return null;
            BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1;
            while (Math.max(probe.outWidth, probe.outHeight) / sample > 1600) sample *= 2; options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
    /**
     * Attaching an active carousel loads and starts timers; an inactive one waits for setActive.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow();
        attached = true; if (active) { load(); schedule(); } }
    /**
     * Detaching bumps the serial so in-flight images are dropped, removes timers, stops the height
     * animation and releases bitmaps; the ad list itself is left in place.
     */
    @Override protected void onDetachedFromWindow() { attached = false; requestSerial++; timer.removeCallbacksAndMessages(null);
        if (heightAnimator != null) { heightAnimator.cancel(); heightAnimator = null; } picture.setImageDrawable(null);
        backdrop.setImageDrawable(null); currentBitmap = null; ready = false; super.onDetachedFromWindow(); }
}
