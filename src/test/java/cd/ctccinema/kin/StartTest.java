/*
 * Checks the home screen's first load and its tab bar. The launch test only creates the activity,
 * which catches the loading overlay, then runs the rest of the lifecycle and checks the catalogue
 * and the collapsed and expanded session counts. The other test taps each bottom tab in turn and
 * waits for its heading.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppCase {
    /**
     * A session row is any text shaped as something, two spaces, a bullet, two spaces, HH:MM, and
     * the same separator again; for example "X  •  20:30  •  Y" counts, while "20:30" alone does
     * not.
     */
    private static long sessionRows(List<String> texts) { return texts.stream().filter(t -> t.matches(".+  •  [0-9]{2}:[0-9]{2}  •  .+")).count(); }

    @Test public void startShowsTheOverlayThenHomeWithTheCatalogue() {
        // Only create() runs here, so the overlay is checked before start and resume can replace
        // it.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity home = launch.get();
        assertTrue(screen(home).contains("Préparation de votre séance…"));
        launch.start().resume().visible();
        waitFor(home, "Prochaines séances");
        List<String> texts = screen(home);
        assertFalse(texts.contains("Préparation de votre séance…"));
        // The featured title is expected two texts after the tagline, in the order the views are
        // laid out.
        assertEquals("Les Lions du Fleuve", texts.get(texts.indexOf("Votre émotion, notre passion") + 2));
        assertTrue(texts.containsAll(List.of("Films à l'affiche", "Kinshasa Nuit Blanche", "Mission Équateur")));
        // Five of the seven sessions the app may show; the web-only one and the hidden one never.
        assertEquals(5, sessionRows(texts));
        assertFalse(texts.stream().anyMatch(t -> t.contains("22:00")));
        tap(home, "Voir plus de séances");
        // Expanding shows all seven rows and hides the button; collapsing must return to five.
        assertEquals(7, sessionRows(screen(home)));
        assertFalse(screen(home).contains("Voir plus de séances"));
        tap(home, "Voir moins");
        assertEquals(5, sessionRows(screen(home)));
        waitFor(home, "1 / 2");
    }

    @Test public void eachTabOpens() {
        MainActivity home = open(MainActivity.class);
        waitFor(home, "Prochaines séances");
        tap(home, "Films"); waitFor(home, "Films disponibles");
        tap(home, "VÉRIFIER"); waitFor(home, "Vérification de billet");
        tap(home, "Billets"); waitFor(home, "Billets sur cet appareil");
        tap(home, "Afficher les billets invités de cet appareil"); waitFor(home, "Vos billets apparaîtront ici");
        tap(home, "Compte"); waitFor(home, "Mon compte CTC");
        tap(home, "Accueil"); waitFor(home, "Prochaines séances");
    }
}
