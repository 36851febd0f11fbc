/*
 * Checks the ticket screen for the seeded guest reservations. qr reads the QR code from the image
 * view's pixels with ZXing, so the test sees what a scanner would. The first test checks that the
 * code shows, is not written into the saved ticket, disappears after sixty seconds and comes back
 * on refresh. The second test walks through the pending, paid-but-unscheduled, rejected and
 * wrong-key states by their notes.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TicketTest extends AppCase {
    /**
     * Returns null when no QR image view is found, which is how an expired code is detected.
     * Otherwise it copies the bitmap into an ARGB int array and binarises it with HybridBinarizer,
     * then decodes the text; an unreadable image throws rather than returning null.
     */
    private static String qr(TicketActivity screen) throws Exception {
        ImageView image = (ImageView) find(screen.getWindow().getDecorView(), "QR officiel du billet CTC-5001");
        if (image == null) return null;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One int per pixel, with the bitmap width used as the row stride below, so the array must
        // hold exactly width times height entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test public void aConfirmedTicketShowsItsQrForSixtySeconds() throws Exception {
        TicketActivity screen = open(TicketActivity.class, guestTicket(TicketActivity.class, 5001, Seed.KEY_5001));
        waitFor(screen, "Billet confirmé");
        assertEquals(Seed.QR_5001, qr(screen));
        // The payload is shown on screen but never stored with the guest ticket.
        assertFalse(new SecureStore(RuntimeEnvironment.getApplication()).ticket(5001).has("qr_payload"));
        // Advancing the main looper by 61 seconds runs any expiry posted there, one second past
        // the sixty-second lifetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen(screen).contains("Actualisation nécessaire"));
        assertNull(qr(screen));
        tap(screen, "Actualiser le statut");
        waitFor(screen, "Billet confirmé");
        assertEquals(Seed.QR_5001, qr(screen));
    }

    @Test public void eachStateHasItsNote() throws Exception {
        TicketActivity pending = open(TicketActivity.class, guestTicket(TicketActivity.class, 5002, Seed.KEY_5002));
        waitFor(pending, "Votre preuve est en cours de vérification. Ne refaites pas de transfert.");
        TicketActivity waiting = open(TicketActivity.class, guestTicket(TicketActivity.class, 5004, Seed.KEY_5004));
        waitFor(waiting, "Votre paiement est confirmé. La séance doit encore être programmée.");
        TicketActivity rejected = open(TicketActivity.class, guestTicket(TicketActivity.class, 5003, Seed.KEY_5003));
        waitFor(rejected, "Corrigez votre preuve pour permettre une nouvelle vérification.");
        assertTrue(screen(rejected).contains("Motif : Capture illisible : le montant n’apparaît pas."));
        tap(rejected, "Envoyer ou corriger la preuve");
        // The rejected ticket's button must open ProofActivity and flag it as a guest ticket.
        Intent proof = nextStarted(rejected);
        assertEquals(ProofActivity.class.getName(), proof.getComponent().getClassName());
        assertTrue(proof.getBooleanExtra("guest_ticket", false));
        // Ticket 5002 opened with 5001's key: the server refuses the pair, and the screen falls
        // back to asking for a refresh.
        TicketActivity foreign = open(TicketActivity.class, guestTicket(TicketActivity.class, 5002, Seed.KEY_5001));
        tapDialog("Billet introuvable ou clé d’accès invalide.", "OK");
        assertTrue(screen(foreign).contains("Actualisation nécessaire"));
    }
}
