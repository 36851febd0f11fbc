/*
 * Checks where app announcements appear and lead: as one-time popups queued behind the update
 * prompt, and as a list on the account tab, where each kind opens its own place.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommunicationsTest extends AppCase {
    /** The update prompt goes first; once put off, each popup announcement shows once. */
    @Test public void popupAnnouncementsShowOnceAfterTheUpdatePrompt() {
        MainActivity app = open(MainActivity.class);
        waitFor(app, "Prochaines séances");
        // On launch, the update prompt comes before any announcement popup.
        tapDialog("Nouvelle version disponible", "Plus tard");
        tap(app, "Compte");
        // Checking for a new version again brings up the next popup not yet shown.
        tap(app, "Rechercher une nouvelle version");
        Dialog news = dialog("La salle 2 rénovée");
        // The announcement's action is tapped only after its image has loaded.
        imageLoaded(news);
        tap(news.getWindow().getDecorView(), "Voir les séances");
        waitFor(app, "Films disponibles");
        tap(app, "Compte");
        tap(app, "Rechercher une nouvelle version");
        tapDialog("Les Lions du Fleuve à l’affiche", "Voir dans l’application");
        waitFor(app, "Séances disponibles");
        assertTrue(screen(app).contains("Les Lions du Fleuve"));
        tap(app, "Compte");
        tap(app, "Rechercher une nouvelle version");
        // Several settle rounds give any further dialog time to appear; none should, since each
        // popup was already shown once.
        for (int i = 0; i < 4; i++) settle();
        assertFalse(dialogShown("La salle 2 rénovée"));
        assertFalse(dialogShown("Séance spéciale en lingala"));
    }

    @Test public void eachKindOfAnnouncementLeadsToItsPlace() {
        MainActivity app = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 4));
        waitFor(app, "▣  Séance spéciale en lingala");
        assertTrue(screen(app).containsAll(List.of("▣  La salle 2 rénovée", "▣  Les Lions du Fleuve à l’affiche", "▣  Nouvelle version de l’application")));
        tap(app, "▣  Séance spéciale en lingala");
        tapDialog("Séance spéciale en lingala", "Voir dans l’application");
        Intent checkout = nextStarted(app);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // A session announcement opens checkout for its session, 201.
        assertEquals(201, checkout.getIntExtra("session_id", 0));
        tap(app, "▣  Nouvelle version de l’application");
        tapDialog("Nouvelle version de l’application", "Voir la mise à jour");
        // The update announcement leads to the app's updates section.
        assertTrue(screen(app).contains("Mises à jour de l’application"));
    }

    /** The announcement's image replaces its loading note. */
    private static void imageLoaded(Dialog dialog) {
        // Waits up to 20 seconds for the loading note to leave the dialog.
        host.Host.idleUntil(() -> find(dialog.getWindow().getDecorView(), "Chargement de l’image…") == null, 20_000);
    }
}
