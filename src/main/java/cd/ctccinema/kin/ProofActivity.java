/*
 * Lets a ticket holder send a corrected proof of mobile-money payment for one reservation. The
 * screen state lives in draft, a JSON object kept in the secure store under a per-reservation key
 * and saved by capture() whenever the user acts or leaves. load() fills ticket and boot from the
 * server, and draw() rebuilds the whole form from those three objects. A proof file is chosen by
 * camera or document picker and copied into app storage. send() then uploads it with a request
 * token written to storage first, so recover() can later ask the server whether that upload
 * arrived.
 */
package cd.ctccinema.kin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProofActivity extends NativeActivity {
    /**
     * Request codes: PICK_PROOF and CAMERA_PROOF come back in onActivityResult, and
     * CAMERA_PERMISSION comes back in onRequestPermissionsResult.
     */
    private static final int PICK_PROOF = 51;
    private static final int CAMERA_PROOF = 53;
    private static final int CAMERA_PERMISSION = 52;
    private int id;
    private String key;
    /**
     * Set once the proof is accepted; from then on capture() writes nothing, so the cleared
     * storage entry is not refilled on pause.
     */
    private boolean completed;
    /**
     * ticket stays empty until load() succeeds, and draw() uses its length to show the loading
     * state; boot holds the bootstrap reply with accounts and max_proof_bytes.
     */
    private JSONObject ticket = new JSONObject();
    private JSONObject boot = new JSONObject();
    /**
     * Draft keys used here: account_key, method, sender, sender_explicit, proof_uri,
     * pending_camera_uri and request_token.
     */
    private JSONObject draft = new JSONObject();
    /**
     * Points at the sender field of the current layout, or is null when draw() stopped before
     * building it.
     */
    private EditText sender;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Guest tickets use a separate store and an empty accountOwner, which sends load() and
        // send() down the access-key path.
        if (getIntent().getBooleanExtra("guest_ticket", false)) {
            store = new SecureStore(this, "guest", identityEpoch);
            accountOwner = "";
        }
        id = getIntent().getIntExtra("reservation_id", 0);
        // One draft per reservation: id 42 gives key proofDraft_42, and a missing extra gives id
        // 0.
        key = "proofDraft_" + id;
        // On a read error, draft stays the empty object set at construction.
        try { draft = store.get(key); } catch (Exception exc) { message("Impossible de lire le dossier sécurisé."); }
        draw();
        load();
    }

    private void load() {
        task(() -> {
            // Guests prove access with the access_key kept in the locally stored ticket, while
            // signed-in owners go through AccountRepository; either reply is saved locally before
            // the bootstrap is fetched.
            JSONObject local = store.ticket(id), t;
            if (accountOwner.isEmpty()) {
                t = api.post("ticket", J.object("reservation_id", id, "access_key", local.optString("access_key")));
            } else {
                t = new AccountRepository(this).ticket(id);
            }
            store.saveTicket(t);
            // Both replies travel in one object, so the success callback sets ticket and boot
            // together.
            return J.object("ticket", t, "boot", api.get("bootstrap"));
        }, r -> {
            ticket = r.getJSONObject("ticket");
            boot = r.getJSONObject("boot");
            // A saved sender that equals the customer's phone and was never confirmed by the user
            // is dropped, so the field starts empty for the number that actually paid; capture()
            // then persists the draft without it.
            if (!draft.optBoolean("sender_explicit") && !ticket.optString("customer_phone").isEmpty()
                    && draft.optString("sender").equals(ticket.optString("customer_phone"))) {
                draft.remove("sender");
                capture();
            }
            draw();
        }, this::draw);
    }

    private void capture() {
        if (completed) return;
        if (sender != null) {
            J.put(draft, "sender", sender.getText().toString().trim());
            J.put(draft, "sender_explicit", true);
        }
        try { store.set(key, draft); }
        catch (Exception exc) { message("Impossible de sauvegarder le brouillon de preuve."); }
    }

    private void draw() {
        // Cleared first, so capture() never reads a field from a layout that this call discards or
        // stops before rebuilding.
        sender = null;
        layout(3);
        title("Corriger la preuve de paiement");
        if (busy) progress("Vérification du dossier ou envoi de votre preuve…");
        // A stored request_token means an upload may already have reached the server, so only
        // recovery is offered until recover() resolves it, which keeps the user from paying or
        // uploading twice.
        if (!draft.optString("request_token").isEmpty()) {
            note("Un envoi de preuve est à vérifier. Ne refaites pas de transfert.");
            action("Vérifier l’envoi", true, this::recover);
            return;
        }
        // An empty ticket means load() has not succeeded yet; the retry button is hidden while a
        // task is still running.
        if (ticket.length() == 0) { note("Chargement de votre dossier…"); if (!busy) action("Réessayer", true, this::load); return; }
        LinearLayout p = panel();
        line(p, ticket.optString("reference"), ticket.optString("movie_title"));
        note(ticket.optString("status_label"));
        // The server decides whether a new proof is allowed; without that flag, only a refresh is
        // offered.
        if (!ticket.optBoolean("can_submit_proof")) {
            note("Le serveur ne demande pas de nouvelle preuve pour ce billet.");
            action("Actualiser", true, this::load); return;
        }
        if (!ticket.optString("proof_note").isEmpty()) note("Motif : " + ticket.optString("proof_note"));
        note("Montant du dossier : " + money(ticket.optDouble("amount"), ticket.optString("currency", "USD")));
        JSONArray accounts = J.array(boot, "accounts");
        // Picking an account stores its key and its label as method, and send() refuses an empty
        // method.
        accountChoices(accounts, draft.optString("account_key"), a -> {
            J.put(draft, "account_key", a.optString("key"));
            J.put(draft, "method", a.optString("label"));
            capture();
            draw();
        });
        // Reassigned on each draw so capture() reads the latest field, whose text overrides the
        // saved sender.
        sender = field("Numéro expéditeur", draft.optString("sender"), InputType.TYPE_CLASS_PHONE);
        note("Renseignez le numéro qui a réellement effectué le transfert, même s’il est différent du numéro du client.");
        note(draft.optString("proof_uri").isEmpty() ? "Joignez votre preuve de paiement par transfert." : "Nouvelle preuve de paiement sélectionnée.");
        // Disabled while busy, so no second proof task starts during one already in progress.
        action("Prendre une photo ou choisir une image / PDF", false, this::proofOptions).setEnabled(!busy);
        action("Envoyer ma preuve de paiement corrigée", true, this::send);
    }

    private void proofOptions() {
        // Saves typed input first, since the dialog and the activities it opens may pause this
        // screen.
        capture();
        new AlertDialog.Builder(this)
                .setTitle("Preuve de paiement")
                .setItems(new String[]{"Prendre une photo avec la caméra", "Choisir une image ou un PDF sur le téléphone"}, (d, w) -> {
                    // Item 0 opens the camera and item 1 the document picker.
                    if (w == 0) requestPhoto(); else pickProof();
                })
                .show();
    }

    private void requestPhoto() {
        capture();
        // Without the camera permission, the request is made and onRequestPermissionsResult calls
        // this method again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        else try {
            // An old pending camera entry is cleared and saved before launch; the photo comes back
            // as EXTRA_PROOF_URI in onActivityResult.
            draft.remove("pending_camera_uri");
            capture();
            startActivityForResult(new Intent(this, ProofCaptureActivity.class), CAMERA_PROOF);
        } catch (Exception exc) {
            message("Impossible d’ouvrir la caméra intégrée. Vous pouvez choisir un fichier dans la galerie.");
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == CAMERA_PERMISSION) {
            // Only the first result is checked, matching the single permission requested.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) requestPhoto();
            else message("La caméra n’est pas autorisée. Vous pouvez choisir une image ou un PDF.");
        }
    }

    private void pickProof() {
        capture();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, PICK_PROOF);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CAMERA_PROOF) {
            if (result != RESULT_OK) return;
            // A cancelled capture is ignored silently, while an OK result without a URI string
            // gets a message.
            String value = data == null ? "" : data.getStringExtra(ProofCaptureActivity.EXTRA_PROOF_URI);
            if (value == null || value.trim().isEmpty()) {
                message("La caméra intégrée n’a pas remis la photo. Réessayez.");
                return;
            }
            acceptProof(Uri.parse(value), true);
            return;
        }
        // Picker results are used only when the result is OK and carries a URI.
        if (request != PICK_PROOF || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // If the provider refuses a persistable grant, the copy made by acceptProof still keeps
        // the file usable.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        acceptProof(uri, false);
    }

    private void acceptCameraProof(Uri pending, Intent cameraResult) {
        String oldProof = draft.optString("proof_uri");
        task(() -> {
            int max = boot.optInt("max_proof_bytes", 6 * 1024 * 1024);
            Uri stable = ProofCamera.recoverCaptured(getApplicationContext(), pending, cameraResult, max);
            CtcApi.Proof file = CtcApi.proof(getApplicationContext(), stable, max);
            return J.object("uri", stable.toString(), "label", file.name + " · " + (file.bytes.length / 1024) + " Ko");
        }, r -> {
            draft.remove("pending_camera_uri");
            J.put(draft, "proof_uri", r.getString("uri"));
            capture();
            ProofCamera.revoke(this, pending);
            if (!pending.toString().equals(r.getString("uri"))) ProofCamera.deletePending(this, pending.toString());
            if (!oldProof.equals(r.getString("uri"))) ProofCamera.deletePending(this, oldProof);
            draw();
        }, () -> {
            draft.remove("pending_camera_uri");
            capture();
            ProofCamera.revoke(this, pending);
            ProofCamera.deletePending(this, pending.toString());
            draw();
        });
    }

    private void acceptProof(Uri uri, boolean captured) {
        // Kept so the replaced proof file can be deleted after the new one is stored.
        String oldProof = draft.optString("proof_uri");
        task(() -> {
            // Reading through CtcApi.proof applies the bootstrap size limit; a foreign URI is then
            // copied into app storage with persist(), while a file ProofCamera already owns is
            // used in place.
            CtcApi.Proof file = CtcApi.proof(getApplicationContext(), uri, boot.optInt("max_proof_bytes"));
            Uri stable = ProofCamera.isOwn(getApplicationContext(), uri) ? uri : ProofCamera.persist(getApplicationContext(), file);
            return J.object("uri", stable.toString());
        }, r -> {
            draft.remove("pending_camera_uri");
            J.put(draft, "proof_uri", r.getString("uri"));
            capture();
            // A camera URI had grants given out, and they are withdrawn once the copy is stored.
            if (captured) ProofCamera.revoke(this, uri);
            // deletePending removes only files that ProofCamera.localFile accepts, so an old
            // picker URI is left untouched.
            if (!oldProof.equals(r.getString("uri"))) ProofCamera.deletePending(this, oldProof);
            draw();
        }, () -> {
            draft.remove("pending_camera_uri");
            capture();
            // This also redraws as the task starts, while busy; the photo is dropped only after a
            // failure.
            if (captured && !busy) {
                ProofCamera.revoke(this, uri);
                ProofCamera.deletePending(this, uri.toString());
            }
            draw();
        });
    }

    private void send() {
        capture();
        // All three draft fields are checked after capture(), so a sender typed just now counts.
        if (draft.optString("method").isEmpty() || draft.optString("proof_uri").isEmpty() || !BookingRules.validPhone(draft.optString("sender"))) {
            message("Choisissez l’opérateur, le numéro expéditeur et la preuve.");
            return;
        }
        // The background work gets its own copy, so later edits to draft cannot change what is
        // uploaded.
        JSONObject input = J.copy(draft);
        // If the task fails, the last callback reloads the draft from storage; when the token had
        // already been saved, draw() then shows only the recovery button.
        task(() -> {
            // The bootstrap and ticket are fetched again, so the size limit, proof_url and
            // can_submit_proof reflect the server now rather than when the screen opened.
            JSONObject fresh = api.get("bootstrap"), local = store.ticket(id), t;
            if (accountOwner.isEmpty()) {
                t = api.post("ticket", J.object("reservation_id", id, "access_key", local.optString("access_key")));
            } else {
                t = new AccountRepository(this).ticket(id);
            }
            if (!t.optBoolean("can_submit_proof")) throw new IllegalStateException("Ce dossier ne permet plus de déposer une nouvelle preuve. Actualisez le billet.");
            CtcApi.Proof file = CtcApi.proof(getApplicationContext(), Uri.parse(input.optString("proof_uri")), fresh.optInt("max_proof_bytes"));
            // A token already in the draft is reused, so a resend after recover() reports
            // not_received carries the same key as the first attempt; a new token is made only for
            // a fresh upload.
            String token = input.optString("request_token");
            if (token.isEmpty()) {
                token = BookingRules.requestToken(fresh.getLong("server_time"));
            }
            J.put(input, "request_token", token);
            // The retry key must survive process death before the HTTP request starts.
            store.set(key, input);
            // The server-given proof_fields are copied and extended with the app's own fields;
            // amount and currency come from the freshly fetched ticket, not from the draft.
            JSONObject fields = J.copy(t.getJSONObject("proof_fields"));
            J.put(fields, "ctc_mobile_version", "4");
            J.put(fields, "ctc_mobile_request", token);
            J.put(fields, "ctc_app_version_code", String.valueOf(BuildConfig.VERSION_CODE));
            J.put(fields, "ctc_app_version_name", BuildConfig.VERSION_NAME);
            J.put(fields, "ctc_app_platform", "android");
            J.put(fields, "ctc_payment_website", "");
            J.put(fields, "payment_method", input.optString("method"));
            J.put(fields, "sender_phone", input.optString("sender"));
            J.put(fields, "amount", t.optString("amount"));
            J.put(fields, "currency", t.optString("currency"));
            JSONObject r = api.multipart(fresh.getString("proof_url"), fields, "payment_proof", file);
            // Only after a successful upload are the stored draft and its token cleared and the
            // proof file removed.
            store.saveTicket(r.getJSONObject("ticket"));
            store.set(key, null);
            ProofCamera.deletePending(this, input.optString("proof_uri"));
            return r;
        }, r -> {
            // completed stops capture() from writing the emptied draft back on pause.
            completed = true; draft = new JSONObject();
            Toast.makeText(this, "Votre preuve a été reçue pour vérification.", Toast.LENGTH_LONG).show();
            finish();
        }, () -> { try { draft = store.get(key); } catch (Exception ignored) {} draw(); });
    }

    private void recover() {
        task(() -> {
            // Asks the server what became of the upload tagged with the stored request_token.
            JSONObject r = api.post("recover", J.object("request_token", draft.optString("request_token")));
            // On completed, the ticket is saved and the draft entry is cleared before the UI step
            // runs.
            if (r.optString("state").equals("completed")) { store.saveTicket(r.getJSONObject("ticket")); store.set(key, null); }
            return r;
        }, r -> {
            String state = r.optString("state");
            // completed closes the screen; failed drops the token so the form returns with the
            // server's message; not_received offers send(), which reuses the still-stored token;
            // any other state counts as still processing.
            if (state.equals("completed")) { completed = true; draft = new JSONObject(); finish(); return; }
            if (state.equals("failed")) {
                draft.remove("request_token"); store.set(key, draft); draw();
                message(r.optString("message", "Vérifiez votre preuve.")); return;
            }
            if (state.equals("not_received")) new AlertDialog.Builder(this)
                    .setTitle("Reprendre l’envoi")
                    .setMessage("Aucun résultat enregistré. Renvoyer la même preuve, sans nouveau transfert ?")
                    .setPositiveButton("Renvoyer", (d, w) -> send()).setNegativeButton("Plus tard", null).show();
            else message("Traitement en cours. Réessayez la vérification dans un instant.");
        }, this::draw);
    }

    /**
     * Skipped while busy, because send() may have stored a copy holding request_token, and saving
     * draft, which lacks it, would overwrite that retry key.
     */
    @Override protected void onPause() { super.onPause(); if (!busy) capture(); }
    /**
     * Saves the draft before the base class navigates away.
     */
    @Override protected void beforeNavigate() { capture(); }
}
