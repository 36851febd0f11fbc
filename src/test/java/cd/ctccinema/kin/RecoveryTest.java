/*
 * Tests recovery of a guest booking whose proof upload was interrupted. attempt posts a quote and
 * a reservation upload to the server under a new request token, with either a valid or an expired
 * nonce. interrupted then saves a checkout draft holding that token and a send_state, and opens
 * guest checkout, which must offer to resume. The tests cover three outcomes of the check button:
 * the upload is found, leading to the ticket and an empty draft; nothing is found, and the token
 * is kept for an identical retry; or the upload was refused, and the token is dropped.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecoveryTest extends AppCase {
    /** An upload sent straight to the server under a token, as the app's own would be. */
    private static String attempt(boolean validNonce) throws Exception {
        CtcApi api = new CtcApi();
        JSONObject boot = api.get("bootstrap");
        // The token is derived from the server's reported time, not from the device clock.
        String token = BookingRules.requestToken(boot.getLong("server_time"));
        // The quote is fetched first so that the expected total and rate sent with the upload are
        // the server's own figures for one single ticket at session 201.
        JSONObject quote = api.form(boot.getString("ajax_url"), J.object("action", "ctc_branch_calculate_total", "nonce", boot.getString("quote_nonce"),
                "choice", "session:201", "ticket_single", 1, "ticket_couple", 0, "ticket_child", 0, "payment_mode", "transfer", "coupon_code", ""));
        // With validNonce false the nonce is the literal expired, so the server refuses the
        // upload; the later check must then report that refusal.
        JSONObject fields = J.object("ctc_mobile_request", token, "ctc_nonce", validNonce ? boot.getString("reservation_nonce") : "expired",
                "ctc_ticket_terms_accept", "1", "ctc_reservation_choice", "session:201", "ticket_single", 1, "ticket_couple", 0, "ticket_child", 0,
                "customer_name", "Reprise Test", "customer_phone", "+243810000055", "ctc_branch_inline_sender", "+243810000055",
                "ctc_branch_inline_payment_method", "M-PESA", "ctc_mobile_expected_total", quote.getString("total_usd"),
                "ctc_mobile_expected_rate", quote.getString("exchange_rate_fc"));
        try { api.multipart(boot.getString("reservation_url"), fields, "ctc_branch_inline_payment_proof", new CtcApi.Proof("preuve-ctc.png", "image/png", PNG)); }
        catch (CtcApi.Failure refused) { assertFalse(validNonce); }
        // The token is returned whether or not the upload was accepted, because the recovery check
        // looks it up in both cases.
        return token;
    }

    /** The guest draft as the app leaves it when the process dies during an upload. */
    private static CheckoutActivity interrupted(String token, String state) throws Exception {
        // The draft is saved at step 2, with the request token and the send_state passed in, which
        // is where the upload was under way; the quote figures are stored as strings.
        new SecureStore(RuntimeEnvironment.getApplication()).set("draft", J.object("session_id", 201, "movie_title", "Kinshasa Nuit Blanche",
                "session_label", "Séance de test", "single", 1, "couple", 0, "child", 0, "step", 2, "account_key", "mpesa",
                "customer_name", "Reprise Test", "customer_phone", "+243810000055", "request_token", token, "send_state", state,
                "quote", J.object("total_usd", "5.15", "total_fc", "14678", "exchange_rate_fc", "2850")));
        // The guest_purchase_flow extra opens checkout in guest mode, which reads this saved
        // draft.
        CheckoutActivity screen = open(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class).putExtra("guest_purchase_flow", true));
        assertTrue(screen(screen).contains("Reprendre votre envoi"));
        return screen;
    }

    @Test public void anInterruptedUploadIsSettledByRecoverAndADraftResumesFromTickets() throws Exception {
        // An accepted upload with send_state sending: the check must find the reservation and
        // close checkout.
        CheckoutActivity screen = interrupted(attempt(true), "sending");
        tap(screen, "Vérifier le résultat de l’envoi");
        host.Host.idleUntil(screen::isFinishing, 20_000);
        // The reservation id from the started TicketActivity intent is the key for the guest
        // ticket now saved on the device.
        Intent ticket = nextStarted(screen);
        assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
        SecureStore guest = new SecureStore(RuntimeEnvironment.getApplication());
        assertEquals("Reprise Test", guest.ticket(ticket.getIntExtra("reservation_id", 0)).getString("customer_name"));
        assertEquals(0, guest.get("draft").length());

        // A bare draft at step 0 is a booking left before payment; the tickets tab must offer to
        // resume it in guest checkout.
        guest.set("draft", J.object("session_id", 201, "movie_title", "Kinshasa Nuit Blanche", "step", 0));
        MainActivity tickets = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 3));
        tap(tickets, "Afficher les billets invités de cet appareil");
        tap(tickets, "Reprendre ma réservation");
        assertTrue(nextStarted(tickets).getBooleanExtra("guest_purchase_flow", false));
    }

    @Test public void recoverKeepsTheTokenWhenNothingArrivedAndDropsItWhenRefused() throws Exception {
        // A token built from a time of 1, under which no upload was ever made, so the server has
        // nothing to report.
        String unknown = BookingRules.requestToken(1);
        CheckoutActivity lost = interrupted(unknown, "uncertain");
        tap(lost, "Vérifier le résultat de l’envoi");
        tapDialog("Aucun résultat enregistré pour cet envoi. Vous pouvez renvoyer la même preuve avec le même identifiant.", "OK");
        assertTrue(screen(lost).contains("Réessayer le même envoi"));
        // The same token stays in the draft so that a retry can reuse it.
        assertEquals(unknown, new SecureStore(RuntimeEnvironment.getApplication()).get("draft").getString("request_token"));

        CheckoutActivity refused = interrupted(attempt(false), "sending");
        tap(refused, "Vérifier le résultat de l’envoi");
        tapDialog("Session de réservation expirée. Rechargez la page de paiement.", "OK");
        // After the refusal the form returns to its first submit button, and the draft no longer
        // holds a request token.
        assertTrue(screen(refused).contains("Confirmer ma réservation et envoyer la preuve"));
        assertFalse(new SecureStore(RuntimeEnvironment.getApplication()).get("draft").has("request_token"));
    }
}
