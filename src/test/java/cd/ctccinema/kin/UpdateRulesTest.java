/*
 * Checks the UpdatePolicy rules with release objects built in the test, then runs AppUpdater
 * against the release the server publishes. Each case changes one field of that release so that
 * exactly one refusal dialog appears.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** When an update is offered or forced, and which releases the updater refuses. */
public class UpdateRulesTest extends AppCase {
    private static JSONObject release(int code, String mode, int minimum) {
        return J.object("version_code", code, "update_mode", mode, "minimum_supported_version_code", minimum);
    }

    @Test public void onlyANewerReleaseIsOfferedAndForcedByModeOrMinimum() {
        // With version 20 installed: a missing release or release 20 is no update, and only 21 is
        // offered.
        assertFalse(UpdatePolicy.hasUpdate(20, null));
        assertFalse(UpdatePolicy.hasUpdate(20, release(20, "soft", 0)));
        assertTrue(UpdatePolicy.hasUpdate(20, release(21, "soft", 0)));
        // A minimum of 20 is met by version 20, so the update stays optional; a minimum of 21 is
        // not met, so it is forced; forced mode forces it anyway.
        assertFalse(UpdatePolicy.forced(20, release(21, "soft", 20)));
        assertTrue(UpdatePolicy.forced(20, release(21, "soft", 21)));
        assertTrue(UpdatePolicy.forced(20, release(21, "forced", 0)));
        // A release that is not newer is never forced, even with forced mode and a minimum of 30.
        assertFalse(UpdatePolicy.forced(20, release(20, "forced", 30)));
        // The message is trimmed, and a blank one falls back to the built-in text.
        assertEquals("Mise à jour.", UpdatePolicy.message(J.object("update_message", "  Mise à jour.  ")));
        assertTrue(UpdatePolicy.message(J.object("update_message", " ")).startsWith("Pour mieux effectuer"));
    }

    private static void refused(JSONObject published, String message) {
        MainActivity app = open(MainActivity.class);
        new AppUpdater(app).start(published, false);
        tapDialog(message, "OK");
    }

    @Test public void theUpdaterRefusesWhatDoesNotMatchThePublishedRelease() throws Exception {
        JSONObject real = new CtcApi().get("communications").getJSONObject("release");
        // The first three cases (an older version code, a download URL on another host, a zero
        // size) all get the generic message. The last three name the check that failed: the
        // checksum, the size, and the APK's versionCode against the published 22.
        refused(J.copy(real).put("version_code", 20), "Aucune mise à jour valide n’est disponible.");
        refused(J.copy(real).put("download_url", "https://updates.example/wp-json/ctc-cinema/v1/mobile/release/apk"), "Aucune mise à jour valide n’est disponible.");
        refused(J.copy(real).put("size", 0), "Aucune mise à jour valide n’est disponible.");
        refused(J.copy(real).put("sha256", "0".repeat(64)), "Vérification de sécurité échouée : empreinte incorrecte.");
        refused(J.copy(real).put("size", real.getLong("size") + 1), "La taille de l’APK publié a changé.");
        refused(J.copy(real).put("version_code", 22), "Le versionCode de l’APK ne correspond pas à la version publiée.");
    }
}
