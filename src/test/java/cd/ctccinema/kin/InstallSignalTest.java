/*
 * Opens the main screen and waits until the install signal records a success. It then checks that
 * the stored installation id is 32 lowercase hex characters, and that calling onAppOpened again
 * leaves last_attempt unchanged.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallSignalTest extends AppCase {
    @Test public void oneAnonymousSignalADay() {
        SharedPreferences sent = RuntimeEnvironment.getApplication().getSharedPreferences("ctc_install_analytics_v1", 0);
        open(MainActivity.class);
        host.Host.idleUntil(() -> sent.getLong("last_success", 0) > 0, 20_000);
        assertTrue(sent.getString("installation_id", "").matches("[a-f0-9]{32}"));
        long attempt = sent.getLong("last_attempt", 0);
        // This second call comes in the same run, shortly after a success, so an unchanged
        // last_attempt shows that no new attempt was even started.
        CtcInstallAnalytics.onAppOpened(RuntimeEnvironment.getApplication());
        assertEquals(attempt, sent.getLong("last_attempt", 0));
    }
}
