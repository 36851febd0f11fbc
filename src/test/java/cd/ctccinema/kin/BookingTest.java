/*
 * Drives the checkout screen step by step under Robolectric, from ticket counts and contact checks
 * through operator choice and proof upload, to where the reservation ends up: the device's guest
 * tickets or the signed-in account. checkout opens the screen for a session and waits for the
 * ticket step. payAndSend then completes the payment step and returns the intent the screen
 * started as it finished. Field indexes refer to whichever step is showing, so the steps must run
 * in screen order; index 0 is the name on the ticket step but the sender number on the payment
 * step.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BookingTest extends AppCase {
    static CheckoutActivity checkout(int session) {
        // Only the session id varies between callers; the other extras are fixed.
        CheckoutActivity screen = open(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("session_id", session).putExtra("movie_id", 2).putExtra("premiere_id", 21)
                .putExtra("movie_title", "Kinshasa Nuit Blanche").putExtra("session_label", "Séance de test"));
        // Waiting for the ticket heading ensures the first step is built before any field or tap
        // is used.
        waitFor(screen, "Vos billets");
        return screen;
    }

    /** Operator, sender, proof from the picker, consent and terms, then the upload. */
    static Intent payAndSend(CheckoutActivity screen) {
        tap(screen, "M-PESA");
        tap(screen, "J’ai effectué le transfert →");
        waitFor(screen, "Votre preuve de paiement");
        // On the payment step, field 0 is the sender's number.
        field(screen, 0).setText("+243 99 765 4321");
        pickProof(screen, "Prendre une photo ou choisir un fichier", "recu.png");
        waitFor(screen, "Preuve de paiement sélectionnée");
        tap(screen, "J’ai effectué le transfert et cette preuve correspond à ma réservation.");
        tap(screen, "J’accepte les conditions de vente");
        tap(screen, "Confirmer ma réservation et envoyer la preuve");
        // The upload ends by finishing the screen, so the helper waits up to 20 seconds for that
        // before reading the intent it launched.
        host.Host.idleUntil(screen::isFinishing, 20_000);
        return nextStarted(screen);
    }

    @Test public void guestBookingFromTicketsToTheTicketScreen() throws Exception {
        CheckoutActivity screen = checkout(201);
        // Adding a couple and removing a child must leave 3 persons on the summary, with prices
        // left to the next step.
        tap(screen, "Augmenter Couple · 2 personnes");
        tap(screen, "Diminuer Enfant · 12 ans ou moins");
        assertTrue(screen(screen).contains("3 personne(s) · prix et frais calculés à l’étape suivante."));
        field(screen, 0).setText("Jean Test");
        // Too short a number is refused with a dialog that must be dismissed before the next try.
        field(screen, 1).setText("12");
        tap(screen, "Continuer vers le paiement →");
        tapDialog("Indiquez un numéro WhatsApp valide, par exemple +243 suivi de votre numéro.", "OK");
        // The same number written with spaces and hyphens is accepted; the email check comes next.
        field(screen, 1).setText("+243 - 81 - 234 - 5678");
        field(screen, 2).setText("pas-un-email");
        tap(screen, "Continuer vers le paiement →");
        tapDialog("Vérifiez votre adresse email.", "OK");
        field(screen, 2).setText("jean@example.com");
        field(screen, 3).setText("FAUX");
        tap(screen, "Continuer vers le paiement →");
        tapDialog("Ce code promo n’est pas valide.", "OK");
        // Only a valid promo code lets the screen reach the payment step; the total then shows
        // with a comma decimal.
        field(screen, 3).setText("CTC10");
        tap(screen, "Continuer vers le paiement →");
        waitFor(screen, "Paiement Mobile Money");
        assertTrue(screen(screen).contains("12,98 USD"));
        // Continuing without an operator is refused.
        tap(screen, "J’ai effectué le transfert →");
        tapDialog("Choisissez l’opérateur utilisé.", "OK");
        tap(screen, "M-PESA");
        // The copy button puts the payment number shown for the chosen operator on the clipboard.
        tap(screen, "Copier le numéro");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+243 81 000 0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent ticket = payAndSend(screen);
        assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
        int id = ticket.getIntExtra("reservation_id", 0);
        // The guest reservation is stored on the device in the proof_pending state, and the saved
        // draft is cleared to an empty object.
        JSONObject saved = new SecureStore(RuntimeEnvironment.getApplication()).ticket(id);
        assertEquals("proof_pending", saved.getString("status"));
        assertEquals(0, new SecureStore(RuntimeEnvironment.getApplication()).get("draft").length());

        MainActivity tickets = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 3));
        // Guest tickets are hidden on the tickets tab until revealed.
        tap(tickets, "Afficher les billets invités de cet appareil");
        assertTrue(screen(tickets).contains("CTC-" + id));
        assertTrue(screen(tickets).contains("Dernier état : Preuve en cours de vérification  ·  Ouvrir ›"));
    }

    @Test public void consentAndTermsAreAskedBeforeTheUpload() {
        CheckoutActivity screen = checkout(101);
        field(screen, 0).setText("Awa Test");
        field(screen, 1).setText("+243810000099");
        tap(screen, "Continuer vers le paiement →");
        waitFor(screen, "Paiement Mobile Money");
        tap(screen, "Orange Money");
        tap(screen, "J’ai effectué le transfert →");
        // The consent box is checked first and the terms box second, each with its own dialog.
        tap(screen, "Confirmer ma réservation et envoyer la preuve");
        tapDialog("Confirmez que votre transfert a été effectué.", "OK");
        tap(screen, "J’ai effectué le transfert et cette preuve correspond à ma réservation.");
        tap(screen, "Confirmer ma réservation et envoyer la preuve");
        tapDialog("Acceptez les conditions de vente avant de confirmer votre réservation.", "OK");
        // After both refusals, the screen stays open and nothing is sent.
        assertFalse(screen.isFinishing());
    }

    @Test public void aSignedInPurchaseIsLinkedToTheAccount() throws Exception {
        signIn("acheteur@example.com");
        CheckoutActivity screen = checkout(202);
        // When signed in, the screen offers to link the purchase to the account.
        assertTrue(screen(screen).contains("Ajouter cet achat à mon compte connecté (même si je réserve pour une autre personne)"));
        field(screen, 0).setText("Acheteur Test");
        field(screen, 1).setText("+243810000042");
        tap(screen, "Continuer vers le paiement →");
        waitFor(screen, "Paiement Mobile Money");
        int id = payAndSend(screen).getIntExtra("reservation_id", 0);
        AccountRepository account = new AccountRepository(RuntimeEnvironment.getApplication());
        // The new reservation is first on the account's "all" page, and the account returns it
        // with reference CTC- plus its id.
        assertEquals(id, account.page("all", "").getJSONArray("items").getJSONObject(0).getInt("reservation_id"));
        assertEquals("CTC-" + id, account.ticket(id).getString("reference"));
    }
}
