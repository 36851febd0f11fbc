/*
 * Checks the guest side of the app on one device: importing a personal ticket link into the
 * tickets tab, and keeping guest contact details until the guest data is wiped. tab opens the main
 * screen on a given tab, and importLink fills and submits the import dialog.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GuestTicketsTest extends AppCase {
    /**
     * Tab 3 holds tickets and tab 4 holds the account and guest settings.
     */
    private static MainActivity tab(int tab) { return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", tab)); }

    private static void importLink(MainActivity app, String link) {
        tap(app, "Importer mon lien de billet");
        Dialog dialog = dialog("Importer un billet");
        field(dialog.getWindow().getDecorView(), 0).setText(link);
        tap(dialog.getWindow().getDecorView(), "Importer");
    }

    @Test public void guestTicketsAreRevealedImportedAndOpened() {
        MainActivity app = tab(3);
        tap(app, "Afficher les billets invités de cet appareil");
        assertTrue(screen(app).contains("Vos billets apparaîtront ici"));
        // A valid link imports ticket 5004 and immediately opens it; tapping its card opens it
        // again.
        importLink(app, "https://cinema.example/billet/?ctc_receipt=5004&token=" + Seed.LINK_5004);
        waitFor(app, "CTC-5004");
        assertEquals(5004, nextStarted(app).getIntExtra("reservation_id", 0));
        tap(app, "CTC-5004");
        assertEquals(5004, nextStarted(app).getIntExtra("reservation_id", 0));

        // A wrong token is refused with the server's invalid-or-expired message.
        importLink(app, "https://cinema.example/billet/?ctc_receipt=5004&token=faux");
        tapDialog("Lien personnel invalide ou expiré.", "OK");
        // The right token on another host is refused with a message about the link itself.
        importLink(app, "https://ailleurs.example/billet/?ctc_receipt=5004&token=" + Seed.LINK_5004);
        tapDialog("Ce lien personnel NOVA n’est pas valide. Copiez-le intégralement depuis votre message.", "OK");
    }

    @Test public void guestContactDetailsAreKeptUntilTheGuestDataIsWiped() throws Exception {
        MainActivity app = tab(4);
        tap(app, "Coordonnées pour une réservation invitée");
        Dialog details = dialog("Coordonnées sur ce téléphone");
        // Spaces around the name are dropped when it is saved.
        field(details.getWindow().getDecorView(), 0).setText(" Grace Test ");
        field(details.getWindow().getDecorView(), 1).setText("+243810000077");
        tap(details.getWindow().getDecorView(), "Enregistrer");
        tapDialog("Coordonnées enregistrées sur cet appareil.", "OK");
        assertEquals("Grace Test", new SecureStore(app).get("profile").getString("name"));
        tap(app, "Compte");
        assertTrue(screen(app).contains("Coordonnées enregistrées sur ce téléphone — elles ne constituent pas un compte client."));

        // Wiping the guest data clears the saved profile and removes the account tab's note about
        // it.
        tap(app, "Effacer les données invitées de ce téléphone");
        tapDialog("Effacer les données locales invitées ?", "Effacer");
        assertEquals(0, new SecureStore(app).get("profile").length());
        assertFalse(screen(app).contains("Coordonnées enregistrées sur ce téléphone — elles ne constituent pas un compte client."));

        tap(app, "Contacter le cinéma");
        // The contact button opens an external chat address.
        assertEquals("https://wa.me/243000000000", nextStarted(app).getDataString());
    }
}
