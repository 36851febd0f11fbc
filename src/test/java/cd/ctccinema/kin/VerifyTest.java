/*
 * Checks the verify tab. An empty reference is refused with a dialog; a typed one is trimmed and
 * passed to TicketActivity, which shows a read-only check of CTC-5002. An unknown reference gets a
 * not-found dialog and no result.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VerifyTest extends AppCase {
    @Test public void aTypedReferenceIsVerifiedAndAnEmptyOneRefused() {
        MainActivity app = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 2));
        tap(app, "Vérifier le billet");
        tapDialog("Saisissez une référence complète.", "OK");
        // Surrounding spaces are trimmed but the case is kept in the extra, yet the ticket screen
        // shows the reference as CTC-5002.
        field(app, 0).setText("  ctc-5002 ");
        tap(app, "Vérifier le billet");
        Intent check = nextStarted(app);
        assertEquals("ctc-5002", check.getStringExtra("reference"));
        TicketActivity ticket = open(TicketActivity.class, check);
        waitFor(ticket, "Preuve en cours de vérification");
        assertTrue(screen(ticket).containsAll(List.of("Vérification du billet", "CTC-5002", "Marie L.", "Cette vérification consulte le billet. Elle n’enregistre aucune entrée en salle.")));

        TicketActivity unknown = open(TicketActivity.class, new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class).putExtra("reference", "CTC-1"));
        tapDialog("Aucun billet ne correspond à cette référence.", "OK");
        assertTrue(screen(unknown).contains("Aucun résultat confirmé pour le moment."));
    }
}
