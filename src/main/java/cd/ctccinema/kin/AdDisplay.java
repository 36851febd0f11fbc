/*
 * Shows at most one image ad in a dialog after a booking is confirmed, at most once per
 * reservation and at most once a day per ad. The ad list is fetched, and the image is downloaded
 * and decoded, on the CtcApi.IO executor. Only the dialog is built on the UI thread. Both limits
 * are stored in the "ctc_mobile_ads" preferences, and they are written only once the dialog has
 * actually been shown.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdDisplay {

    /**
     * Returns at once when this reservation's flag is already set, so repeated confirmations of
     * the same booking add no network work.
     */
    static void afterConfirmed(Activity activity, int reservationId) {
        SharedPreferences prefs = activity.getSharedPreferences("ctc_mobile_ads", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("after_paid_" + reservationId, false)) return;
        CtcApi.IO.execute(() -> {
            try {
                JSONArray ads = J.array(new CtcApi().get("ads"), "ads");
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject a = ads.optJSONObject(i);
                    // Only the first ad whose placement is "popup_after_booking" is acted on;
                    // every path below returns, so later matching ads are never tried.
                    if (a == null || !a.optString("placement").equals("popup_after_booking")) continue;
                    String key = "ad_" + a.optInt("id") + "_popup_after_booking";
                    long last = prefs.getLong(key, 0);
                    // A shown time under 24 hours ago (86400000 ms) ends the whole task; it does
                    // not move on to another ad.
                    if (System.currentTimeMillis() - last < 86400000L) return;
                    String src = a.optString("image_url");
                    if (!src.startsWith("https://")) return;
                    HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    byte[] img;
                    try {
                        if (c.getResponseCode() != 200) return;
                        // The body is read through CtcApi.readLimited with a 4 MiB cap, and the
                        // connection is released in the finally block even when the status check
                        // returns early.
                        img = CtcApi.readLimited(c.getInputStream(), 4 * 1024 * 1024);
                    } finally {
                        c.disconnect();
                    }
                    // Downsample so the longest side stays around 1200 px.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(img, 0, img.length, bounds);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Example: a 3000×2000 image gives 3000/1200 = 2, so it decodes at about
                    // 1500×1000; anything under 2400 px on its longest side gives 1, a full-size
                    // decode.
                    options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1200);
                    Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length, options);
                    if (bmp == null) return;
                    activity.runOnUiThread(() -> {
                        // Skipping here when the activity is closing or has lost focus also skips
                        // the preference write, so a later confirmation can try again.
                        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
                        LinearLayout body = new LinearLayout(activity);
                        body.setOrientation(LinearLayout.VERTICAL);
                        body.setPadding(16, 12, 16, 12);
                        TextView badge = new TextView(activity);
                        badge.setText("Publicité");
                        badge.setTextSize(10);
                        body.addView(badge);
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(bmp);
                        image.setAdjustViewBounds(true);
                        // Caps the image at 65% of the screen height so the buttons stay visible.
                        image.setMaxHeight((int)(activity.getResources().getDisplayMetrics().heightPixels * 0.65));
                        body.addView(image);
                        AlertDialog.Builder d = new AlertDialog.Builder(activity)
                            .setView(body)
                            .setNegativeButton("Fermer", null);
                        String link = a.optString("link_url");
                        if (link.startsWith("https://")) {
                            d.setPositiveButton("En savoir plus", (di, w) -> {
                                // Errors here are swallowed, for example when no app can open the
                                // link.
                                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception ignored) {}
                            });
                        }
                        d.show();
                        // Records both the per-ad time and the per-reservation flag together, only
                        // after show() has been called.
                        prefs.edit().putLong(key, System.currentTimeMillis())
                            .putBoolean("after_paid_" + reservationId, true).apply();
                    });
                    return;
                }
            } catch (Exception ignored) {}
        });
    }

}
