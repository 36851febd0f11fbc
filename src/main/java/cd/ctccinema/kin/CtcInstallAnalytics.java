/*
 * Sends an anonymous installation record to a JSON endpoint on the shared CtcApi.IO executor. The
 * send happens at most once per day after a success, with attempts at least ten minutes apart. Its
 * state lives in private preferences: last_success, last_attempt and a random 32-hex
 * installation_id. A process-wide AtomicBoolean keeps opens that overlap from starting a second
 * send. It is cleared in finally, whatever the outcome.
 */
package cd.ctccinema.kin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Signal d'installation anonyme : une entree par installation, minimum un jour entre les envois. */
final class CtcInstallAnalytics {
    private static final String PREFS = "ctc_install_analytics_v1";
    /**
     * DAY is 86,400,000 ms and RETRY is 600,000 ms.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final long RETRY = 10L * 60L * 1000L;
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    private CtcInstallAnalytics() {}

    /** Ne bloque pas le catalogue : aucun identifiant materiel collecte, seulement un identifiant d'installation aleatoire. */
    static void onAppOpened(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // On a first run the stored value is 0, so the check passes. If the last success was 23
        // hours ago, it returns.
        if (now - prefs.getLong("last_success", 0L) < DAY) return;
        // last_attempt is written before the send, so a failure blocks new tries for RETRY.
        if (now - prefs.getLong("last_attempt", 0L) < RETRY) return;
        // Only the caller that flips false to true goes on, and any concurrent caller returns.
        if (!IN_FLIGHT.compareAndSet(false, true)) return;
        prefs.edit().putLong("last_attempt", now).apply();

        CtcApi.IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String installationId = prefs.getString("installation_id", "");
                // A missing or malformed ID is replaced. A UUID's lowercase hex without hyphens
                // fits the pattern.
                if (!installationId.matches("[a-f0-9]{32}")) {
                    installationId = UUID.randomUUID().toString().replace("-", "");
                    // commit is synchronous. If it fails, nothing is sent, so an unsaved ID is
                    // never reported.
                    if (!prefs.edit().putString("installation_id", installationId).commit()) return;
                }
                JSONObject payload = new JSONObject();
                payload.put("installation_id", installationId);
                payload.put("brand", limit(Build.MANUFACTURER, 48));
                payload.put("model", limit(Build.MODEL, 90));
                payload.put("android_sdk", Build.VERSION.SDK_INT);
                payload.put("app_version", BuildConfig.VERSION_NAME);
                payload.put("version_code", BuildConfig.VERSION_CODE);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("https://site.example/wp-json/ctc-download-analytics/v1/installation");
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 3xx is never counted as success.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(9000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Fixes the body length in advance so the request streams without buffering.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                // Only HTTP 200 records success. Any other code leaves last_success unchanged, so
                // sending resumes after RETRY.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    prefs.edit().putLong("last_success", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignored) {
                Log.w("CTC-InstallStats", "Signal indisponible : nouvelle tentative a une prochaine ouverture.");
            } finally {
                if (connection != null) connection.disconnect();
                IN_FLIGHT.set(false);
            }
        });
    }

    /**
     * Keeps letters, digits, spaces and ._+-()/, then drops trailing chars until the UTF-8 size is
     * at most maxBytes. For example, "Pixel™ 8" becomes "Pixel 8", and each "é" counts 2 bytes.
     * Null or empty results become "Inconnu".
     */
    private static String limit(String value, int maxBytes) {
        if (value == null) return "Inconnu";
        String cleaned = value.trim().replaceAll("[^\\p{L}\\p{N} ._+\\-()/]", "");
        if (cleaned.isEmpty()) return "Inconnu";
        while (cleaned.getBytes(StandardCharsets.UTF_8).length > maxBytes && !cleaned.isEmpty()) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        return cleaned.isEmpty() ? "Inconnu" : cleaned;
    }
}
