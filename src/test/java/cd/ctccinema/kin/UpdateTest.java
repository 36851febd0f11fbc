/*
 * Follows a soft update from the account tab. The offer dialog is put off, the tab shows version
 * 21, and tapping update first sends the user to the unknown-sources setting. Once that permission
 * is granted and the activity resumes, the downloaded APK must go to the installer through a
 * content URI that carries read permission.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class UpdateTest extends AppCase {
    @Test public void theUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 4)).setup();
        MainActivity app = running.get();
        tapDialog("Nouvelle version disponible", "Plus tard");
        long deferred = app.getSharedPreferences("ctc_mobile_ads", 0).getLong("soft_update_defer_until_21", 0);
        // Putting the offer off stores a time about a day ahead: 86,000,000 ms is a little under
        // 24 hours (86,400,000), which leaves room for the time the test itself takes.
        assertTrue(deferred > System.currentTimeMillis() + 86_000_000L);
        waitFor(app, "Version disponible : 4.1.0 (code 21)");
        assertTrue(screen(app).contains("État : Mise à jour disponible"));

        tap(app, "↓  Mettre à jour maintenant");
        tapDialog("Autorisation Android nécessaire", "Ouvrir les réglages");
        Intent settings = nextStarted(app);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cd.ctccinema.kin", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming plays the return from settings, which must continue the pending
        // update without another tap.
        running.pause().resume();
        settle();
        host.Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20_000);
        Intent installer = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is named ctc-21 plus 16 hex characters and is served under the updates
        // authority, not as a file path.
        assertTrue(installer.getDataString().matches("content://cd\\.ctccinema\\.kin\\.updates/ctc_updates/ctc-21-[0-9a-f]{16}\\.apk"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
