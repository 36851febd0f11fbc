/*
 * Walks the films tab from list to detail: the search filter, dimmed full sessions, and the extras
 * passed to the trailer and checkout screens.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FilmsTest extends AppCase {
    @Test public void filmsListSearchAndDetail() {
        MainActivity app = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 1));
        waitFor(app, "Le Dernier Griot");
        assertTrue(screen(app).containsAll(List.of("Les Lions du Fleuve", "Kinshasa Nuit Blanche", "Mission Équateur", "3 séance(s) disponible(s)", "Séances à venir")));
        // The search matches titles regardless of case.
        field(app, 0).setText("NUIT");
        assertTrue(screen(app).contains("Kinshasa Nuit Blanche"));
        assertFalse(screen(app).contains("Les Lions du Fleuve"));
        field(app, 0).setText("zzz");
        assertTrue(screen(app).contains("Aucun film trouvé"));
        // Clearing the search restores the full list before a film is opened.
        field(app, 0).setText("");

        tap(app, "Les Lions du Fleuve");
        waitFor(app, "Séances disponibles");
        View full = find(app.getWindow().getDecorView(), "Complet");
        // A full session is shown at 55% opacity and has no click listener.
        assertEquals(.55f, ((View) full.getParent()).getAlpha(), 0.001f);
        assertFalse(((View) full.getParent()).hasOnClickListeners());
        tap(app, "▶  Voir la bande-annonce");
        Intent trailer = nextStarted(app);
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        // The trailer screen receives the raw watch address; embedding happens there.
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", trailer.getStringExtra("trailer_url"));
        tap(app, "Réserver cette séance  ›");
        Intent checkout = nextStarted(app);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // Booking passes the session id and the film title to checkout.
        assertEquals(101, checkout.getIntExtra("session_id", 0));
        assertEquals("Les Lions du Fleuve", checkout.getStringExtra("movie_title"));

        tap(app, "‹  Films disponibles");
        tap(app, "Le Dernier Griot");
        // A film without sessions shows "Prochainement" with sessions still to be confirmed.
        assertTrue(screen(app).containsAll(List.of("Prochainement", "Séances à confirmer")));
    }
}
