/*
 * Checks the rules that booking, tickets and proofs rest on, by calling each rule directly with
 * chosen inputs: seat counts, money and phone checks, request tokens, the server-origin check, how
 * server refusals map to CtcApi.Failure, proof typing by content, and the capped local ticket
 * list. The proof helper registers bytes with Robolectric's content resolver under a content URI
 * before CtcApi.proof reads them. So every proof case here goes through that helper, except the
 * one that deliberately passes a non-content URI.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules booking, tickets and proofs rest on. */
public class BookingRulesTest extends AppCase {
    /**
     * The middle argument counts couples as two seats each: 1 + 2×2 = 5, and 1 + 2×22 = 45. Both 2
     * + 2×22 and 0 + 2×23 reach 46 and are refused with -1, as is a negative count, so -1 is the
     * refusal value.
     */
    @Test public void seatsCountACoupleAsTwoWithinTheCaps() {
        assertEquals(5, BookingRules.seats(1, 2, 0));
        assertEquals(45, BookingRules.seats(1, 22, 0));
        assertEquals(-1, BookingRules.seats(2, 22, 0));
        assertEquals(-1, BookingRules.seats(0, 23, 0));
        assertEquals(-1, BookingRules.seats(0, 0, -1));
    }

    @Test public void moneyMatchesWithinHalfACentAndPhonesAreNineToFifteenDigits() {
        // A difference of 0.004 passes but exactly 0.005 fails, so the half-cent bound is strict;
        // a null amount is refused rather than thrown on.
        assertTrue(BookingRules.sameMoney("10.00", "10.004"));
        assertFalse(BookingRules.sameMoney("10.00", "10.005"));
        assertFalse(BookingRules.sameMoney("10.00", null));
        // Spaces, brackets and hyphens are ignored when counting digits, which gives 12 here. Six
        // digits is too few, and a doubled plus sign is refused even though its digit count is
        // valid.
        assertTrue(BookingRules.validPhone("+243 (81) 234-5678"));
        assertFalse(BookingRules.validPhone("+243 81 2"));
        assertFalse(BookingRules.validPhone("++243812345678"));
        // The token is the given seconds unchanged, a dot, then exactly 64 lowercase hex
        // characters.
        assertTrue(BookingRules.requestToken(1766160000L).matches("1766160000\\.[0-9a-f]{64}"));
    }

    @Test public void onlyTheCinemaOriginIsTrusted() {
        // An accepted address comes back unchanged, query included.
        assertEquals("https://cinema.example/a?b=1", BookingRules.trustedUrl("https://cinema.example/a?b=1"));
        // Each refused address differs from the accepted one in a single respect: plain http,
        // another host, a non-default port, user info, a fragment, or not being a URL at all.
        for (String refused : new String[]{"http://cinema.example/a", "https://api.example/a", "https://cinema.example:8443/a",
                "https://me@cinema.example/a", "https://cinema.example/a#x", "not a url"}) {
            // Every refusal uses one message, so a screen can show it as is.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> BookingRules.trustedUrl(refused));
            assertEquals("Adresse du serveur CTC non autorisée.", e.getMessage());
        }
    }

    @Test public void serverRefusalsBecomeFailuresWithTheirCodeAndMessage() throws Exception {
        CtcApi api = new CtcApi();
        // A refused call throws a Failure that carries the server's code and message, the HTTP
        // status, and the definitive flag.
        CtcApi.Failure refused = assertThrows(CtcApi.Failure.class, () -> api.post("ticket", J.object("reservation_id", 5001, "access_key", "faux")));
        assertEquals("invalid_access", refused.code);
        assertEquals("Billet introuvable ou clé d’accès invalide.", refused.getMessage());
        assertEquals(403, refused.http);
        assertTrue(refused.definitive);
        // A body that is not JSON becomes the invalid_response code instead of a parse exception.
        CtcApi.Failure notJson = assertThrows(CtcApi.Failure.class, () -> api.get("release/apk"));
        assertEquals("invalid_response", notJson.code);
        assertEquals("CTC-5001", api.post("ticket", J.object("reservation_id", 5001, "access_key", Seed.KEY_5001)).getString("reference"));
        // A malformed account token is refused with IllegalArgumentException rather than a
        // Failure.
        assertThrows(IllegalArgumentException.class, () -> api.account("me", "GET", null, "not-a-token"));
    }

    /**
     * Registers the bytes under a downloads-document URI ending in name, then reads them back
     * through CtcApi.proof with limit as the size cap.
     */
    private static CtcApi.Proof proof(String name, byte[] bytes, int limit) throws Exception {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return CtcApi.proof(RuntimeEnvironment.getApplication(), uri, limit);
    }

    @Test public void proofsAreTypedByTheirFirstBytes() throws Exception {
        assertEquals("image/png", proof("a", PNG, 100).mime);
        // JPEG start bytes behind a name ending in .png still yield the JPEG name, so the type
        // follows the content and not the file name.
        assertEquals("preuve-ctc.jpg", proof("b.png", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0}, 100).name);
        // WebP is recognised as a RIFF container with WEBP at offset 8.
        assertEquals("image/webp", proof("c", "RIFF1234WEBPVP8 ".getBytes(StandardCharsets.US_ASCII), 100).mime);
        assertEquals("application/pdf", proof("d", "%PDF-1.7".getBytes(StandardCharsets.US_ASCII), 100).mime);
        assertEquals("Utilisez une capture JPG, PNG, WEBP ou un PDF.", assertThrows(IllegalArgumentException.class, () -> proof("e", "GIF89a".getBytes(StandardCharsets.US_ASCII), 100)).getMessage());
        assertEquals("La preuve est vide.", assertThrows(IllegalArgumentException.class, () -> proof("f", new byte[0], 100)).getMessage());
        // A limit of 8 bytes is below the PNG sample's size, so the read is refused as too large.
        assertEquals("Fichier ou réponse trop volumineux.", assertThrows(IllegalArgumentException.class, () -> proof("g", PNG, 8)).getMessage());
        // Only picker content is accepted; a web address is refused with its own message.
        assertEquals("Choisissez une preuve dans vos fichiers.", assertThrows(IllegalArgumentException.class, () -> CtcApi.proof(RuntimeEnvironment.getApplication(), Uri.parse("https://cinema.example/p.png"), 100)).getMessage());
    }

    @Test public void storedTicketsLoseTheirQrAndKeepTheNewestCopyFirst() throws Exception {
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        // Saves 101 tickets, one past the cap, before re-saving one of them.
        for (int id = 1; id <= 101; id++) store.saveTicket(new JSONObject().put("reservation_id", id).put("status", "old"));
        store.saveTicket(new JSONObject().put("reservation_id", 50).put("status", "confirmed").put("qr_enabled", true).put("qr_payload", "QR").put("receipt_url", "https://x"));
        // The list holds 100 entries, the re-saved ticket comes first, and its QR payload, receipt
        // address and QR flag are not kept.
        assertEquals(100, store.tickets().length());
        JSONObject first = store.tickets().getJSONObject(0);
        assertEquals(50, first.getInt("reservation_id"));
        assertFalse(first.has("qr_payload") || first.has("receipt_url") || first.getBoolean("qr_enabled"));
        // Ticket 1, the first one saved, is the one dropped to keep the cap.
        assertEquals(0, store.ticket(1).length());
        store.removeTicket(50);
        assertEquals(0, store.ticket(50).length());
        // A negative third constructor argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> new SecureStore(RuntimeEnvironment.getApplication(), "account-0", -1));
    }
}
