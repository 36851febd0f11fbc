/*
 * Drives the proof screen for guest reservation 5005, whose earlier proof was refused. It submits
 * once with nothing chosen, then fills in a correction and reproduces a process death in the
 * middle of the upload. The recovered send must leave the ticket as proof_pending and clear the
 * proof draft.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProofTest extends AppCase {
    /** Operator, sender and a new proof; the send is cut off, then recovered and sent again. */
    @Test public void aRefusedProofIsCorrectedAndAnInterruptedSendRecovered() throws Exception {
        ProofActivity screen = open(ProofActivity.class, guestTicket(ProofActivity.class, 5005, Seed.KEY_5005));
        waitFor(screen, "Motif : Le numéro expéditeur ne correspond pas au transfert.");
        tap(screen, "Envoyer ma preuve de paiement corrigée");
        // Submitting before any choice must bring up the single dialog that names all three
        // missing pieces: operator, sender number and file.
        tapDialog("Choisissez l’opérateur, le numéro expéditeur et la preuve.", "OK");
        tap(screen, "Orange Money");
        field(screen, 0).setText("+243 89 111 2222");
        pickProof(screen, "Prendre une photo ou choisir une image / PDF", "correction.png");
        waitFor(screen, "Nouvelle preuve de paiement sélectionnée.");

        // The process dies after the retry key is stored, before the upload leaves.
        SecureStore guest = new SecureStore(RuntimeEnvironment.getApplication());
        // Writing a request_token into the saved draft reproduces the state the app holds once it
        // has stored its retry key but before the upload leaves. The token, built from a time of
        // 1, matches no upload on the server.
        JSONObject draft = guest.get("proofDraft_5005");
        guest.set("proofDraft_5005", draft.put("request_token", BookingRules.requestToken(1)));
        // A new activity plays the restarted process: it has to find that draft on its own and
        // offer to check and resume the send.
        ProofActivity again = open(ProofActivity.class, guestTicket(ProofActivity.class, 5005, Seed.KEY_5005));
        tap(again, "Vérifier l’envoi");
        tapDialog("Reprendre l’envoi", "Renvoyer");
        host.Host.idleUntil(again::isFinishing, 20_000);
        assertEquals("Votre preuve a été reçue pour vérification.", ShadowToast.getTextOfLatestToast());
        assertEquals("proof_pending", guest.ticket(5005).getString("status"));
        // An empty object here means the draft was removed once the resent proof was accepted.
        assertEquals(0, guest.get("proofDraft_5005").length());
        // The same access key still opens the ticket screen after the proof has changed.
        assertTrue(screen(open(TicketActivity.class, guestTicket(TicketActivity.class, 5005, Seed.KEY_5005))).contains("Votre billet"));
    }
}
