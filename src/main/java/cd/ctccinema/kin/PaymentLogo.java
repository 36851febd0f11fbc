/*
 * Fetches payment-method logos over HTTPS on CtcApi.IO, downsamples them, keeps decoded bitmaps in
 * a process-wide LRU keyed by URL, and sets them into an ImageView on the UI thread. The view's
 * tag records the most recently requested URL, so a late download for a view that has since been
 * bound to another URL is discarded.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads and caches payment-method logos from HTTPS URLs. */
final class PaymentLogo {
    /**
     * 1.5 MiB, i.e. 1536 × 1024 bytes.
     */
    private static final int MAX_LOGO_BYTES = 1_572_864;
    /**
     * Capacity is 3072 units and sizeOf counts KiB, so about 3 MiB of decoded pixels; every entry
     * counts at least 1. The UI thread reads and IO threads write, always under a lock on CACHE.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(3072) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    private PaymentLogo() {}

    static void load(Activity activity, ImageView target, String url) {
        // The tag is set before the URL check, so an older pending download for this view can no
        // longer overwrite it even when the new URL is rejected.
        target.setTag(url);
        if (url == null || !url.startsWith("https://")) return;
        Bitmap cachedBitmap;
        synchronized (CACHE) { cachedBitmap = CACHE.get(url); }
        if (cachedBitmap != null) {
            target.setImageBitmap(cachedBitmap);
            return;
        }
        CtcApi.IO.execute(() -> {
            Bitmap downloaded = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check and no
                // logo loads.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(12_000);
                connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp");
                // A declared length over the cap is rejected early; an unknown length (-1) passes,
                // and readLimited enforces the cap while reading.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > MAX_LOGO_BYTES) return;
                try (InputStream input = connection.getInputStream()) {
                    byte[] bytes = CtcApi.readLimited(input, MAX_LOGO_BYTES);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // The bounds-only pass decodes no pixels; unreadable data leaves the sizes
                    // non-positive and the load ends.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                    BitmapFactory.Options sampled = new BitmapFactory.Options();
                    sampled.inSampleSize = 1;
                    // Downsample by powers of two until both sides fit in 512 px.
                    while (bounds.outWidth / sampled.inSampleSize > 512 || bounds.outHeight / sampled.inSampleSize > 512) {
                        // E.g. 1200×800: 600 is still over 512, so the sample size becomes 4 and
                        // the bitmap decodes to about 300×200.
                        sampled.inSampleSize *= 2;
                    }
                    downloaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampled);
                }
                if (downloaded != null) synchronized (CACHE) { CACHE.put(url, downloaded); }
            } catch (Exception ignored) {
            } finally {
                // Any exception leaves downloaded null, so the view keeps whatever it showed
                // before.
                if (connection != null) connection.disconnect();
            }
            Bitmap resultBitmap = downloaded;
            if (resultBitmap != null) {
                activity.runOnUiThread(() -> {
                    // The bitmap is applied only while the activity is alive and the view's tag
                    // still equals this URL.
                    if (!activity.isFinishing() && !activity.isDestroyed()
                            && url.equals(target.getTag())) target.setImageBitmap(resultBitmap);
                });
            }
        });
    }
}
