/*
 * Shows one reservation ticket, or checks a ticket by reference alone, and refreshes its status
 * from the server in a background task. onCreate reads the intent extras, loads any stored copy,
 * draws it and then calls refresh. refresh picks an account lookup, a keyed ticket request or a
 * verify-by-reference request, saves ticket results locally, and redraws. The fresh flag controls
 * whether the QR code and the proof action appear; the timer clears it after 60 seconds, and
 * pausing or an identity change also clears it.
 */
package cd.ctccinema.kin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public final class TicketActivity extends NativeActivity {
    private int id;
    private String reference = "";
    private JSONObject ticket = new JSONObject();
    /**
     * fresh means the status came from the server while the screen was in the foreground;
     * foreground is kept by onResume and onPause.
     */
    private boolean fresh, foreground, accountMode;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * When the timer fires, the ticket is marked stale and redrawn, which hides the QR code.
     */
    private final Runnable expire = () -> { fresh = false; draw(); };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Account mode needs a non-empty account owner and must not be a guest ticket.
        accountMode = !accountOwner.isEmpty() && !getIntent().getBooleanExtra("guest_ticket", false);
        // Guest tickets replace store with a separate instance, so every local read, save and
        // removal below uses it.
        if (getIntent().getBooleanExtra("guest_ticket", false)) store = new SecureStore(this, "guest", identityEpoch);
        id = getIntent().getIntExtra("reservation_id", 0);
        reference = getIntent().getStringExtra("reference");
        if (reference == null) reference = "";
        // An id of 0 means verifying by reference only, so nothing is read locally; if the read
        // fails, ticket stays empty and draw offers a retry.
        try { if (id > 0) ticket = store.ticket(id); }
        catch (Exception e) { message("Le billet local ne peut pas être lu. Réimportez votre lien personnel."); }
        draw();
        refresh();
    }

    private void refresh() {
        fresh = false;
        timer.removeCallbacks(expire);
        task(() -> {
            JSONObject result;
            if (id > 0) {
                JSONObject local = store.ticket(id);
                if (accountMode) {
                    // A link that is still pending must succeed before the account lookup;
                    // otherwise the exception ends the task and the error callback redraws.
                    if (local.optBoolean("account_link_pending")
                            && !new AccountApi(this).ensureLinked(local)) {
                        throw new IllegalStateException("Votre achat est enregistré, mais sa synchronisation est en attente. Réessayez sans refaire de réservation.");
                    }
                    result = new AccountRepository(this).ticket(id);
                } else {
                    // Without an account, the stored access_key is sent with the request; it is an
                    // empty string if the copy lacks one.
                    result = api.post("ticket", J.object("reservation_id", id, "access_key", local.optString("access_key")));
                }
                store.saveTicket(result);
            } else result = api.post("verify", J.object("reference", reference));
            return result;
        }, r -> {
            // fresh is set only if still in the foreground, so a reply that arrives after onPause
            // cannot show the QR code.
            ticket = r; fresh = foreground; draw();
            if (foreground) timer.postDelayed(expire, 60_000);
            if (foreground && id > 0 && r.optString("status").equals("confirmed")) {
                AdDisplay.afterConfirmed(this, id);
            }
        }, this::draw);
    }

    private void draw() {
        layout(id > 0 ? 3 : 2);
        title(id > 0 ? "Votre billet" : "Vérification du billet");
        // With no data yet, only a busy or empty note and a retry action are shown.
        if (ticket.length() == 0) {
            note(busy ? "Vérification auprès de CTC CINÉMA…" : "Aucun résultat confirmé pour le moment.");
            action("Réessayer", true, this::refresh);
            return;
        }
        String state = ticket.optString("status");
        // The panel turns green only when the status is confirmed and fresh; a stale confirmed
        // ticket keeps the default colour.
        LinearLayout status = panel(); status.setBackground(shape(state.equals("confirmed") && fresh ? Color.rgb(22, 53, 37) : PANEL, 16));
        line(status, fresh ? ticket.optString("status_label") : "Actualisation nécessaire",
                fresh ? "État reçu du cinéma à l’instant." : "Les informations ci-dessous sont les dernières enregistrées. Connectez-vous pour vérifier l’état actuel.");
        section(ticket.optString("movie_title"));
        note(ticket.optString("session_label"));
        LinearLayout detail = panel(); line(detail, ticket.optString("reference"), ticket.optInt("seats") + " personne(s)");
        detail.addView(text(ticket.optString(id > 0 ? "customer_name" : "customer_label"), 14, WHITE, false));
        if (id > 0) detail.addView(text("Montant enregistré : " + money(ticket.optDouble("amount"), ticket.optString("currency", "USD")), 14, MUTED, false));

        // The QR code needs a saved ticket, a fresh status, qr_enabled and a non-empty payload;
        // any encoding error falls back to a note.
        if (id > 0 && fresh && ticket.optBoolean("qr_enabled") && !ticket.optString("qr_payload").isEmpty()) {
            try {
                Bitmap qr = qr(ticket.optString("qr_payload"));
                ImageView image = new ImageView(this); image.setImageBitmap(qr); image.setBackgroundColor(Color.WHITE);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription("QR officiel du billet " + ticket.optString("reference"));
                pad(image, 12, 12, 12); content.addView(image, gap(-1, dp(280), 14));
                note("Présentez ce QR à l’agent. L’accès reste contrôlé à l’entrée.");
            } catch (Exception e) { note("Impossible d’afficher le QR. Utilisez votre référence auprès de l’agent."); }
        } else if (id > 0) {
            // The message is chosen by status, and any other status asks for a refresh.
            LinearLayout wait = panel(); line(wait, "QR non affiché", state.equals("proof_pending") ? "Votre preuve est en cours de vérification. Ne refaites pas de transfert." : state.equals("proof_rejected") ? "Corrigez votre preuve pour permettre une nouvelle vérification." : state.equals("waiting_schedule") ? "Votre paiement est confirmé. La séance doit encore être programmée." : "Actualisez le billet pour connaître sa disponibilité.");
        }
        if (!ticket.optString("proof_note").isEmpty()) note("Motif : " + ticket.optString("proof_note"));
        action(busy ? "Actualisation…" : "Actualiser le statut", true, this::refresh);
        // guest_ticket is true whenever account mode is off, including when no account owner is
        // set.
        if (id > 0 && fresh && ticket.optBoolean("can_submit_proof")) action("Envoyer ou corriger la preuve", false, () -> { Intent i = new Intent(this, ProofActivity.class); i.putExtra("reservation_id", id); i.putExtra("guest_ticket", !accountMode); startActivity(i); });
        if (id > 0 && accountMode) {
            action("Retirer ce billet de mon compte", false, () ->
                new AlertDialog.Builder(this)
                    .setTitle("Retirer de l’historique ?")
                    .setMessage("La vente et le propriétaire ne changent pas. Le lien personnel permettra de le réafficher dans ce même compte.")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Retirer", (DialogInterface d, int w) -> {
                        AccountRepository repo = new AccountRepository(this);
                        // The server hide runs first; the local copy is removed and the screen
                        // closed only on success, otherwise it redraws.
                        task(() -> repo.hide(id), r -> { store.removeTicket(id); finish(); }, this::draw);
                    }).show());
        }
        if (id == 0) note("Cette vérification consulte le billet. Elle n’enregistre aucune entrée en salle.");
    }

    /**
     * Encodes the payload as a 768 by 768 UTF-8 QR matrix with a 4-module margin and maps set
     * cells to opaque black and others to white, row by row; for example cell (x 5, y 2) lands at
     * index 2·768+5 = 1541.
     */
    private Bitmap qr(String payload) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        BitMatrix m = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, 768, 768, hints);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
        return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Pausing drops the QR payload from memory and marks the status stale, so a QR code is shown
     * again only after the next refresh.
     */
    @Override protected void onPause() { super.onPause(); foreground = false; fresh = false; timer.removeCallbacks(expire); ticket.remove("qr_payload"); draw(); }
    /**
     * The root check skips the first resume before the layout exists; a fresh status or a busy
     * task also skips the refresh.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; if (root != null && !fresh && !busy) refresh(); }

    /**
     * Clears the ticket and every pending timer message before the base class handles the new
     * identity.
     */
    @Override protected void identityChanged() {
        ticket = new JSONObject();
        fresh = false;
        timer.removeCallbacksAndMessages(null);
        super.identityChanged();
    }

    /**
     * Drops the ticket and pending timer messages so no expiry runs after the activity is
     * destroyed.
     */
    @Override protected void onDestroy() {
        ticket = new JSONObject();
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
