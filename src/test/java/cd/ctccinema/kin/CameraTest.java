/*
 * Exercises the two camera flows: photographing a payment proof in ProofCaptureActivity and
 * scanning a ticket QR in ScanActivity. allowCamera answers the screen's camera permission
 * request. photograph then opens the capture screen from the intent the asking screen started,
 * checks that the saved file is a JPEG, and hands the result back. For the scanner, NV21 preview
 * frames are built by frame and pushed into the preview callback, first blank and then with a QR
 * drawn on it.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import host.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The proof photo and the ticket QR scan, through the camera stand-in. */
public class CameraTest extends AppCase {
    /**
     * One array serves both as the granted set and as the permissions echoed back to the callback.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** The person allows the camera when the screen asks. */
    private static void allowCamera(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The screen must have asked for the camera before the grant is given.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is recorded on the application first, so the permission state matches the
        // result passed to the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** Takes the photo in ProofCaptureActivity and hands its result back to the screen that asked. */
    private static void photograph(Activity asking) throws Exception {
        // The photo request must be the most recent screen started for a result, and it must
        // target ProofCaptureActivity.
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(ProofCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        ProofCaptureActivity camera = open(ProofCaptureActivity.class, request.intent);
        tap(camera, "Prendre la photo");
        host.Host.idleUntil(camera::isFinishing, 20_000);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The result names the photo by a proof_uri string, which ProofCamera.localFile maps back
        // to the file on disk.
        File photo = ProofCamera.localFile(RuntimeEnvironment.getApplication(), Uri.parse(result.getStringExtra("proof_uri")));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // The first two bytes FF D8 are the JPEG start-of-image marker.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        // Delivering the result against the original request intent lets the asking screen match
        // it to its own request.
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    @Test public void aProofPhotoIsTakenShownAndUploaded() throws Exception {
        CheckoutActivity checkout = BookingTest.checkout(303);
        field(checkout, 0).setText("Photo Test");
        field(checkout, 1).setText("+243810000033");
        tap(checkout, "Continuer vers le paiement →");
        tap(checkout, "Airtel Money");
        tap(checkout, "J’ai effectué le transfert →");
        field(checkout, 0).setText("+243 99 000 1111");
        tap(checkout, "Prendre une photo ou choisir un fichier");
        tapDialog("Preuve de paiement", "Prendre une photo avec la caméra");
        allowCamera(checkout);
        photograph(checkout);
        waitFor(checkout, "Preuve de paiement sélectionnée");
        // The chosen proof is labelled with the JPEG name and a whole number of kilobytes.
        assertTrue(screen(checkout).stream().anyMatch(t -> t.matches("preuve-ctc\\.jpg · [0-9]+ Ko")));
        tap(checkout, "J’ai effectué le transfert et cette preuve correspond à ma réservation.");
        tap(checkout, "J’accepte les conditions de vente");
        tap(checkout, "Confirmer ma réservation et envoyer la preuve");
        host.Host.idleUntil(checkout::isFinishing, 20_000);
        int id = nextStarted(checkout).getIntExtra("reservation_id", 0);
        assertEquals("Photo Test", new SecureStore(RuntimeEnvironment.getApplication()).ticket(id).getString("customer_name"));

        // A second flow replaces the proof on an existing guest reservation, 5003, from
        // ProofActivity.
        ProofActivity proof = open(ProofActivity.class, guestTicket(ProofActivity.class, 5003, Seed.KEY_5003));
        tap(proof, "Prendre une photo ou choisir une image / PDF");
        tapDialog("Preuve de paiement", "Prendre une photo avec la caméra");
        photograph(proof);
        waitFor(proof, "Nouvelle preuve de paiement sélectionnée.");
    }

    @Test public void aPhotoCutShortByLeavingTheScreenCanBeTakenAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ActivityController<ProofCaptureActivity> shown = Robolectric.buildActivity(ProofCaptureActivity.class).setup().windowFocusChanged(true);
        ProofCaptureActivity camera = shown.get();
        // The first click waits for the shutter button to be enabled.
        host.Host.idleUntil(() -> find(camera.getWindow().getDecorView(), "Prendre la photo").isEnabled(), 20_000);
        find(camera.getWindow().getDecorView(), "Prendre la photo").performClick();
        // Pausing and resuming right after the click interrupts the capture; a second press must
        // still produce a result.
        shown.pause().resume();
        tap(camera, "Prendre la photo");
        host.Host.idleUntil(camera::isFinishing, 20_000);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    /** An NV21 preview frame: a white page, with the QR of text drawn on it when there is one. */
    private static byte[] frame(String text) throws Exception {
        // An NV21 buffer holds a full 640×480 luma plane followed by interleaved chroma at a
        // quarter of that size, so its length is 640×480×3/2.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Luma 0xFF is white, and chroma 128 is neutral, so the page carries no colour.
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        if (text != null) {
            // The 360×360 code is offset by (640 − 360)/2 = 140 across and (480 − 360)/2 = 60
            // down, which centres it.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
            // Only the dark modules change, with their luma set to 0.
            for (int y = 0; y < 360; y++) for (int x = 0; x < 360; x++) if (code.get(x, y)) nv21[(y + 60) * 640 + x + 140] = 0;
        }
        return nv21;
    }

    @Test public void aScannedTicketQrIsVerified() throws Exception {
        MainActivity app = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 2));
        tap(app, "Scanner un billet");
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // The main screen uses request code 81 for the scan.
        assertEquals(81, request.requestCode);
        ScanActivity scan = open(ScanActivity.class, request.intent);
        allowCamera(scan);
        waitFor(scan, "Recherche du QR…");
        // A frame without a code leaves the scanner open.
        CameraStandIn.previewing().invokePreviewCallback(frame(null));
        assertFalse(scan.isFinishing());
        CameraStandIn.previewing().invokePreviewCallback(frame(Seed.QR_5001));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // After the scan result is delivered, the main screen starts ticket verification with the
        // QR text as the reference.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        Intent verify = nextStarted(app);
        assertEquals(Seed.QR_5001, verify.getStringExtra("reference"));
        TicketActivity ticket = open(TicketActivity.class, verify);
        waitFor(ticket, "Billet confirmé");
        assertTrue(screen(ticket).contains("Jean K."));

        // Reopening with the same request and cancelling returns RESULT_CANCELED and closes the
        // scanner.
        ScanActivity cancelled = open(ScanActivity.class, request.intent);
        tap(cancelled, "Annuler");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
