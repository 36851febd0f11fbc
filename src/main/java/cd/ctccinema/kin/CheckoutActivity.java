/*
 * Runs a three-step Mobile Money ticket checkout for one showing: choosing tickets and contact
 * details, showing the operator account and amount to transfer, then attaching a proof of payment
 * and submitting the reservation. All progress lives in the JSON draft, which is saved to the
 * secure store after almost every change. Every screen is rebuilt from that draft by draw(), with
 * the step and send_state keys deciding which screen appears. Before any upload the code fetches
 * the server bootstrap and quote again and compares them with the saved ones. A request token and
 * a send state persisted before the upload let an interrupted submission be recovered, not sent
 * twice.
 */
package cd.ctccinema.kin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CheckoutActivity extends NativeActivity {
    /**
     * Request codes that route results back into onActivityResult and onRequestPermissionsResult:
     * the file picker, the camera permission prompt and the in-app camera screen.
     */
    private static final int PICK_PROOF = 41, CAMERA_PERMISSION = 42, CAMERA_PROOF = 43;
    /**
     * draft holds every checkout value under string keys and is the only source draw() reads. boot
     * holds the last accepted server bootstrap and stays empty until one loads, which keeps the
     * flow on the retry screen.
     */
    private JSONObject draft = new JSONObject(), boot = new JSONObject();
    private String loadError = "";
    /**
     * These views exist only while their screen is shown and are reset to null by draw(), so
     * capture() copies only the fields currently on screen.
     */
    private EditText name, phone, email, coupon, sender;
    private CheckBox confirmed, termsAccepted;
    /**
     * Tracks whether the activity is in the foreground, so a carousel built during a redraw starts
     * active only when it is visible.
     */
    private boolean resumed;
    private AdCarousel ticketingCarousel;

    /**
     * Restores or starts the draft and then draws. An existing draft is kept when it already has a
     * request token, so opening another showing cannot overwrite a submission that may already
     * have reached the server.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        /* Guest checkout keeps its draft in a separate guest store. */
        if (getIntent().getBooleanExtra("guest_purchase_flow", false)) {
            // Clearing the owner makes the rest of the flow treat this as a guest purchase,
            // including prefilling from the stored profile and saving tickets in the guest store.
            accountOwner = "";
            store = new SecureStore(this, "guest", identityEpoch);
        }
        try {
            draft = store.get("draft");
            // A sender number that was never typed on the proof screen and merely equals the
            // customer phone is dropped. The proof screen therefore asks for the number that
            // actually sent the money instead of assuming it.
            if (!draft.optBoolean("sender_explicit") && !draft.optString("customer_phone").isEmpty()
                    && draft.optString("sender").equals(draft.optString("customer_phone"))) {
                draft.remove("sender");
                persist();
            }
            int session = getIntent().getIntExtra("session_id", 0);
            // A fresh draft is created only for a positive session id that differs from the
            // draft's own and when no request token exists. Reopening the same showing keeps the
            // draft.
            if (session > 0 && draft.optString("request_token").isEmpty() && draft.optInt("session_id") != session) {
                // Guests are prefilled from the locally stored profile, while signed-in users are
                // prefilled from the authenticated customer record.
                JSONObject profile = accountOwner.isEmpty()
                        ? store.get("profile") : new AuthSessionStore(this).customer();
                // The new draft starts at step 0 with one single ticket. associate_account
                // defaults to true only when someone is signed in.
                draft = J.object("session_id", session,
                        "movie_id", getIntent().getIntExtra("movie_id", 0),
                        "premiere_id", getIntent().getIntExtra("premiere_id", 0),
                        "movie_title", getIntent().getStringExtra("movie_title"),
                        "session_label", getIntent().getStringExtra("session_label"),
                        "single", 1, "couple", 0, "child", 0, "step", 0,
                        "associate_account", !accountOwner.isEmpty(),
                        "customer_name", profile.optString("name"),
                        "customer_phone", profile.optString("phone"),
                        "customer_email", profile.optString("email"));
                persist();
            }
            // Without a valid showing there is nothing to book, so the screen closes.
            if (draft.optInt("session_id") < 1) { message("Choisissez une séance dans Films."); finish(); return; }
            draw();
            loadBootstrap();
        } catch (Exception e) {
            message("Impossible de lire le brouillon sécurisé. Retrouvez vos billets avec le lien reçu par email ou WhatsApp.");
        }
    }

    /**
     * Fetches the bootstrap in the background and accepts it only for contract version 4. On a
     * mismatch the exception is thrown before boot is assigned, so boot keeps its previous value.
     * The third callback redraws either way.
     */
    private void loadBootstrap() {
        task(() -> api.get("bootstrap"), result -> {
            if (result.optInt("contract_version") != 4)
                throw new IllegalStateException("Mise à jour du serveur nécessaire");
            boot = result; loadError = ""; draw();
        }, this::draw);
    }

    /**
     * A non-empty request token means a submission was started. From then on, ticket edits, proof
     * replacement and stepping back are disabled so that a retry resends exactly the same data.
     */
    private boolean hasAttempt() { return !draft.optString("request_token").isEmpty(); }
    /**
     * "sending" is persisted just before the upload and "uncertain" after an ambiguous failure. In
     * both cases the outcome is unknown, so the recovery screen replaces the normal steps.
     */
    private boolean unresolved() {
        String state = draft.optString("send_state");
        return state.equals("sending") || state.equals("uncertain");
    }

    /**
     * Rebuilds the whole screen from draft and boot. Any change calls this after updating the
     * draft.
     */
    private void draw() {
        // The old views are about to be discarded. Clearing the references stops capture() from
        // copying stale values out of a previous layout.
        sender = coupon = email = phone = name = null; termsAccepted = null; confirmed = null;
        // The previous carousel is deactivated before a new one is created, so only one is ever
        // active.
        if (ticketingCarousel != null) { ticketingCarousel.setActive(false); ticketingCarousel = null; }
        layout(1);
        if (unresolved()) { recoveryScreen(); return; }
        int step = draft.optInt("step");
        title(step == 0 ? "Votre réservation" : step == 1 ? "Paiement Mobile Money" : "Votre preuve de paiement");
        note("ÉTAPE " + (step + 1) + " / 3");
        LinearLayout film = panel();
        line(film, draft.optString("movie_title"), draft.optString("session_label"));
        ticketingCarousel = new AdCarousel(this, "ticketing_banner");
        content.addView(ticketingCarousel, gap(-1,-2,14));
        ticketingCarousel.setActive(resumed);
        if (busy) progress(step == 2
                ? "Envoi sécurisé de votre preuve et création de la réservation…"
                : step == 1 ? "Actualisation du montant et des moyens de paiement…"
                : "Préparation de votre réservation…");
        // With no bootstrap yet, only a loading note or a retry button is shown. No step can work
        // without the server's accounts, nonces and limits.
        if (boot.length() == 0) {
            note(busy ? "Chargement des modalités de paiement…"
                    : "Connexion au serveur CTC nécessaire pour continuer.");
            if (!busy) action("Réessayer", true, this::loadBootstrap); return;
        }
        if (!boot.optBoolean("online_enabled") || !boot.optBoolean("transfer_enabled")) {
            note("Les réservations par Mobile Money sont actuellement fermées. Contactez le cinéma.");
            action("Actualiser", true, this::loadBootstrap); return;
        }
        // step selects the screen: 0 for tickets and contact details, 1 for the operator and
        // amount, 2 for the proof. Any other value falls to the proof screen.
        if (step == 0) selection(); else if (step == 1) payment(); else proof();
    }

    /**
     * The ticket counters redraw on every tap. Text typed into the contact fields survives because
     * each counter tap calls capture() before redrawing.
     */
    private void selection() {
        section("Vos billets");
        counter("Singleton · 1 personne", "single");
        counter("Couple · 2 personnes", "couple");
        counter("Enfant · 12 ans ou moins", "child");
        note(Math.max(0, BookingRules.seats(
                draft.optInt("single"), draft.optInt("couple"), draft.optInt("child")))
                + " personne(s) · prix et frais calculés à l’étape suivante.");
        section("Vos coordonnées");
        if (!accountOwner.isEmpty()) {
            CheckBox associateAccount = new CheckBox(this);
            associateAccount.setText("Ajouter cet achat à mon compte connecté "
                    + "(même si je réserve pour une autre personne)");
            associateAccount.setTextColor(WHITE);
            // The account checkbox defaults to checked when the key is absent. It is locked once a
            // request token exists, because the submission route depends on it.
            associateAccount.setChecked(draft.optBoolean("associate_account", true));
            associateAccount.setEnabled(!hasAttempt());
            associateAccount.setOnCheckedChangeListener((button, checked) -> {
                J.put(draft, "associate_account", checked); saveQuietly();
            });
            content.addView(associateAccount, gap(-1, -2, 12));
        }
        name = field("Nom complet", draft.optString("customer_name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        phone = field("Téléphone / WhatsApp", draft.optString("customer_phone"), InputType.TYPE_CLASS_PHONE);
        email = field("Email (facultatif)", draft.optString("customer_email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (boot.optBoolean("coupon_enabled"))
            coupon = field("Code promo (facultatif)", draft.optString("coupon"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        action("Continuer vers le paiement →", true, this::quote);
    }

    /**
     * Builds one row with the label, a minus button, the current count and a plus button. The
     * value label is inserted just before the plus button in the −1/+1 loop to get that order.
     */
    private void counter(String label, String key) {
        LinearLayout row = row();
        row.setBackground(shape(PANEL, 12)); pad(row, 12, 8, 8);
        TextView name = text(label, 14, WHITE, true);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        for (int delta : new int[]{-1, 1}) {
            if (delta == 1) {
                TextView value = text(String.valueOf(draft.optInt(key)), 18, WHITE, true);
                value.setGravity(Gravity.CENTER); row.addView(value, new LinearLayout.LayoutParams(dp(34), dp(44)));
            }
            TextView button = text(delta < 0 ? "−" : "+", 23, WHITE, true); button.setGravity(Gravity.CENTER);
            button.setBackground(tappable(Color.rgb(47, 40, 39), GOLD, 10));
            button.setContentDescription((delta < 0 ? "Diminuer " : "Augmenter ") + label);
            button.setFocusable(true); button.setEnabled(!busy);
            row.addView(button, new LinearLayout.LayoutParams(dp(44), dp(44)));
            button.setOnClickListener(view -> {
                // capture() runs first because draw() below discards the text fields and their
                // unsaved input.
                capture();
                int next = draft.optInt(key) + delta;
                int single = key.equals("single") ? next : draft.optInt("single");
                int couple = key.equals("couple") ? next : draft.optInt("couple");
                int child = key.equals("child") ? next : draft.optInt("child");
                // The candidate counts are checked as a whole, and the change is applied only when
                // seats() does not return a negative value. For example, with single=1, couple=0
                // and child=0, tapping minus on single tests seats(0, 0, 0) and applies the change
                // only if that result is not negative.
                if (BookingRules.seats(single, couple, child) >= 0) {
                    // Removing the quote forces a new price calculation. payment() and proof()
                    // send the flow back to step 0 when no quote is present.
                    J.put(draft, key, next); draft.remove("quote");
                    saveQuietly(); draw();
                }
            });
        }
        content.addView(row, gap(-1, -2, 10));
    }

    /**
     * Copies the visible inputs into the draft, trimmed. Fields that are not on screen are null
     * and keep their saved values.
     */
    private void capture() {
        if (name != null) J.put(draft, "customer_name", name.getText().toString().trim());
        if (phone != null) J.put(draft, "customer_phone", phone.getText().toString().trim());
        if (email != null) J.put(draft, "customer_email", email.getText().toString().trim());
        if (coupon != null) J.put(draft, "coupon", coupon.getText().toString().trim());
        if (sender != null) {
            J.put(draft, "sender", sender.getText().toString().trim());
            // Marking the sender as explicit stops onCreate from later dropping it when it equals
            // the customer phone.
            J.put(draft, "sender_explicit", true);
        }
        if (confirmed != null) J.put(draft, "transfer_confirmed", confirmed.isChecked());
        if (termsAccepted != null) J.put(draft, "terms_accepted", termsAccepted.isChecked());
    }
    private void persist() throws Exception { store.set("draft", draft); }

    /**
     * Persists without propagating failure. The user is warned that the draft lives only in
     * memory.
     */
    private void saveQuietly() {
        try { persist(); } catch (Exception ignored) {
            message("Le brouillon n’a pas pu être sauvegardé. Ne fermez pas l’application avant de le retrouver avec votre lien personnel.");
        }
    }

    /**
     * Builds the price request from a draft snapshot and the nonce of a freshly fetched bootstrap.
     * For session 12 with 2 single tickets the fields include choice "session:12" and
     * ticket_single 2, always with payment_mode "transfer".
     */
    private JSONObject quoteFields(JSONObject source, JSONObject bootstrap) {
        return J.object("action", "ctc_branch_calculate_total", "nonce", bootstrap.optString("quote_nonce"),
                "choice", "session:" + source.optInt("session_id"),
                "ticket_single", source.optInt("single"), "ticket_couple", source.optInt("couple"),
                "ticket_child", source.optInt("child"), "payment_mode", "transfer",
                "coupon_code", source.optString("coupon"));
    }

    /**
     * Rejects a quote that does not echo the request. The choice, payment mode and all three
     * ticket counts must match. total_usd must be present and not negative, and exchange_rate_fc
     * must be positive. Missing counts default to -1, so they never match a stored count.
     */
    private void validateQuote(JSONObject quote, JSONObject source) throws Exception {
        if (!quote.optString("choice").equals("session:" + source.optInt("session_id"))
                || !quote.optString("payment_mode").equals("transfer") || !quote.has("total_usd")
                || quote.optDouble("total_usd", -1) < 0 || quote.optDouble("exchange_rate_fc", 0) <= 0
                || quote.optInt("ticket_single", -1) != source.optInt("single")
                || quote.optInt("ticket_couple", -1) != source.optInt("couple")
                || quote.optInt("ticket_child", -1) != source.optInt("child"))
            throw new IllegalStateException("Le récapitulatif reçu ne correspond pas à votre sélection.");
        // The coupon check comes after the structural checks, so the server's own coupon message
        // is shown for an invalid code instead of the generic mismatch error.
        if (quote.optBoolean("coupon_requested") && !quote.optBoolean("coupon_valid"))
            throw new IllegalArgumentException(quote.optString("coupon_message", "Code promo invalide."));
    }

    /**
     * Validates the selection and contact details locally, then asks the server for a price.
     * Success moves to step 1. The payment screen's refresh button also calls this method, and the
     * values saved earlier still pass validation there because capture() keeps fields that are off
     * screen.
     */
    private void quote() {
        capture();
        if (BookingRules.seats(draft.optInt("single"), draft.optInt("couple"), draft.optInt("child")) < 1) {
            message("Choisissez au moins un billet, dans la limite de 45 personnes."); return;
        }
        if (draft.optString("customer_name").isEmpty()) { message("Indiquez votre nom complet."); return; }
        if (!BookingRules.validPhone(draft.optString("customer_phone"))) {
            message("Indiquez un numéro WhatsApp valide, par exemple +243 suivi de votre numéro."); return;
        }
        String mail = draft.optString("customer_email");
        // The email is optional and is checked against the platform's email pattern only when one
        // was entered.
        if (!mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            message("Vérifiez votre adresse email."); return;
        }
        saveQuietly();
        // The background work reads a copy, so later edits to the live draft cannot change the
        // request that is in flight.
        JSONObject input = J.copy(draft);
        task(() -> {
            // The bootstrap is fetched again because the quote endpoint address and nonce come
            // from it. The stored boot is replaced only when the quote succeeds.
            JSONObject fresh = api.get("bootstrap");
            JSONObject quote = api.form(fresh.getString("ajax_url"), quoteFields(input, fresh));
            validateQuote(quote, input);
            return J.object("boot", fresh, "quote", quote);
        }, result -> {
            boot = result.getJSONObject("boot"); J.put(draft, "quote", result.getJSONObject("quote"));
            // quoted_at records when the quote was accepted. It is stored with the quote and the
            // new step in a single persist.
            J.put(draft, "quoted_at", System.currentTimeMillis()); J.put(draft, "step", 1); persist(); draw();
        }, this::draw);
    }

    private void totals(JSONObject quote) {
        LinearLayout box = panel();
        line(box, "Prix des tickets", money(quote.optDouble("ticket_total_usd"), "USD"));
        TextView fee = text("Frais de paiement : " + money(quote.optDouble("provider_fee_usd"), "USD"), 14, MUTED, false);
        box.addView(fee, gap(-1, -2, 10));
        TextView totalLabel = text("TOTAL À TRANSFÉRER", 12, GOLD, true);
        box.addView(totalLabel, gap(-1, -2, 5));
        TextView usd = text(money(quote.optDouble("total_usd"), "USD"), 30, WHITE, true);
        box.addView(usd);
        // Formats the franc total with French grouping and no decimals. For example, 25000.4
        // becomes 25 000 followed by FC.
        TextView fc = text(String.format(Locale.FRANCE, "%,.0f FC", quote.optDouble("total_fc")), 17, GOLD, true);
        box.addView(fc);
        note("Le total inclut les tickets et les frais de paiement.");
    }

    /**
     * Without a stored quote the step falls back to 0. Otherwise it shows the amount, the operator
     * choices and the chosen account's details.
     */
    private void payment() {
        JSONObject quote = draft.optJSONObject("quote");
        if (quote == null) { J.put(draft, "step", 0); draw(); return; }
        totals(quote);
        section("Choisissez votre opérateur");
        JSONArray accounts = J.array(boot, "accounts");
        // Choosing an operator stores only its key. account() resolves the key against the current
        // bootstrap on every use.
        accountChoices(accounts, draft.optString("account_key"), option -> {
            J.put(draft, "account_key", option.optString("key")); saveQuietly(); draw();
        });
        JSONObject selected = account();
        if (selected != null) {
            LinearLayout instructions = panel();
            line(instructions, selected.optString("label"), selected.optString("number"));
            instructions.addView(text("Titulaire : " + selected.optString("holder"), 14, WHITE, false));
            instructions.addView(text("Devise : " + selected.optString("currency"), 13, MUTED, false));
            action("Copier le numéro", false, () -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Compte Mobile Money CTC", selected.optString("number")));
                message("Numéro copié.");
            });
        }
        LinearLayout method = panel();
        method.addView(text("COMMENT EFFECTUER VOTRE TRANSFERT", 13, GOLD, true), gap(-1, -2, 12));
        method.addView(text("Effectuez le transfert depuis votre téléphone selon l’opérateur choisi : "
                + "M-PESA depuis *1122#, Orange Money *144#, Airtel Money *501# ou depuis l’application mobile Illicocash.",
                15, WHITE, false), gap(-1, -2, 12));
        method.addView(text("Utilisez le numéro destinataire affiché ci-dessus, transférez le montant exact, "
                + "puis revenez joindre votre preuve de paiement. Aucun débit automatique n’est effectué ici.",
                14, MUTED, false));
        // Moving to the proof step requires that the stored key still matches an account in the
        // current bootstrap.
        action("J’ai effectué le transfert →", true, () -> {
            if (account() == null) { message("Choisissez l’opérateur utilisé."); return; }
            J.put(draft, "step", 2);
            saveQuietly(); draw();
        });
        action("↻  Actualiser le montant", false, this::quote);
        if (!hasAttempt()) action("‹ Modifier les billets", false, () -> {
            J.put(draft, "step", 0); saveQuietly(); draw();
        });
    }

    /**
     * Looks up the account whose key equals draft.account_key by a linear scan. It returns null
     * when nothing is chosen or when a reloaded bootstrap no longer lists that key.
     */
    private JSONObject account() {
        JSONArray accounts = J.array(boot, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject option = accounts.optJSONObject(i);
            if (option != null && option.optString("key").equals(draft.optString("account_key"))) return option;
        }
        return null;
    }

    private void proof() {
        JSONObject quote = draft.optJSONObject("quote");
        if (quote == null) { J.put(draft, "step", 0); draw(); return; }
        totals(quote); JSONObject selected = account();
        note(selected == null ? "Sélectionnez à nouveau votre opérateur."
                : selected.optString("label") + " · " + selected.optString("number"));
        // The sender field starts from the saved sender, which may be empty after the cleanup in
        // onCreate.
        sender = field("Numéro expéditeur du transfert", draft.optString("sender"), InputType.TYPE_CLASS_PHONE);
        note("Saisissez le numéro qui a réellement envoyé le Mobile Money. Il peut être différent du numéro "
                + "WhatsApp de la réservation.");
        LinearLayout proofBox = panel();
        line(proofBox, draft.optString("proof_uri").isEmpty() ? "Joindre votre preuve de paiement par transfert"
                : "Preuve de paiement sélectionnée", draft.optString("proof_label", "Capture JPG, PNG, WEBP ou PDF"));
        // Once a submission was attempted, the proof button is disabled because a retry must
        // resend the same file under the same request token.
        action(draft.optString("proof_uri").isEmpty() ? "Prendre une photo ou choisir un fichier"
                : "Remplacer la preuve (photo ou fichier)", false, this::proofOptions).setEnabled(!busy && !hasAttempt());
        // The size limit comes from the bootstrap and falls back to 6291456 bytes. Integer
        // division by 1024 twice gives 6 Mo.
        note("Taille maximale : " + (boot.optInt("max_proof_bytes", 6291456) / 1024 / 1024)
                + " Mo. Le paiement sera vérifié par CTC CINÉMA.");
        confirmed = new CheckBox(this); confirmed.setText("J’ai effectué le transfert et cette preuve correspond à ma réservation.");
        confirmed.setTextColor(WHITE); confirmed.setChecked(draft.optBoolean("transfer_confirmed")); confirmed.setEnabled(!busy);
        content.addView(confirmed, gap(-1,-2,10));
        termsConsent();
        // After an attempt the main button keeps the same submit path but is labelled as a resend.
        // The back link is hidden at that point.
        action(hasAttempt() ? "Réessayer le même envoi" : "Confirmer ma réservation et envoyer la preuve", true, this::submit);
        if (!hasAttempt()) action("‹ Revenir au paiement", false, () -> {
            capture(); J.put(draft, "step", 1); saveQuietly(); draw();
        });
    }

    /**
     * Builds the terms checkbox with a label in which only the words for the sales conditions are
     * tappable.
     */
    private void termsConsent() {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(shape(PANEL, 12));
        pad(row, 8, 6, 6);
        termsAccepted = new CheckBox(this);
        termsAccepted.setChecked(draft.optBoolean("terms_accepted")); termsAccepted.setEnabled(!busy);
        termsAccepted.setContentDescription("J’accepte les conditions de vente");
        row.addView(termsAccepted, new LinearLayout.LayoutParams(dp(44), dp(44)));
        String prefix = "J’accepte les ", link = "conditions de vente";
        SpannableString label = new SpannableString(prefix + link + ".");
        // The span covers only the link text. The prefix has 14 characters and the link has 19, so
        // characters 14 to 33 are clickable.
        int start = prefix.length(), end = start + link.length();
        label.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cinema.example/conditions-billetterie/"))); }
                catch (Exception ignored) { message("Impossible d’ouvrir les conditions de vente."); }
            }
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint); paint.setColor(GOLD); paint.setUnderlineText(true);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView text = text(prefix + link + ".", 14, WHITE, false);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. The transparent highlight
        // removes the pressed-state box.
        text.setText(label); text.setMovementMethod(LinkMovementMethod.getInstance()); text.setHighlightColor(Color.TRANSPARENT);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row, gap(-1,-2,16));
    }

    private void proofOptions() {
        // Replacing the proof is refused while busy or after an attempt, matching the disabled
        // button on the proof screen.
        if (busy || hasAttempt()) return;
        capture(); saveQuietly();
        new AlertDialog.Builder(this).setTitle("Preuve de paiement")
            .setItems(new String[]{
                    "Prendre une photo avec la caméra",
                    "Choisir une image ou un PDF sur le téléphone"},
                (dialog, which) -> {
                    // Item 0 opens the in-app camera and item 1 opens the document picker.
                    if (which == 0) requestPhoto(); else pickProof();
                }).show();
    }

    /**
     * Opens the in-app camera screen, asking for the camera permission first if needed. When the
     * permission is granted, onRequestPermissionsResult calls this method again.
     */
    private void requestPhoto() {
        capture(); saveQuietly();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        try {
            // The pending camera reference is cleared and saved before launching, so a stale value
            // from an earlier capture is not carried over.
            draft.remove("pending_camera_uri"); persist();
            startActivityForResult(new Intent(this, ProofCaptureActivity.class), CAMERA_PROOF);
        }
        catch (Exception e) { message("Impossible d’ouvrir la caméra intégrée. Vous pouvez choisir un fichier dans la galerie."); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == CAMERA_PERMISSION) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) requestPhoto();
            else message("La caméra n’est pas autorisée. Vous pouvez choisir une image ou un PDF.");
        }
    }

    private void pickProof() {
        capture(); saveQuietly();
        // The picker opens with a wildcard type but restricts choices to JPEG, PNG, WEBP and PDF.
        // The persistable flag allows the read permission to be kept beyond this session.
        Intent browse = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp","application/pdf"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(browse, PICK_PROOF);
    }

    /**
     * Camera results arrive as a URI string extra. Picker results arrive as the intent's data URI.
     * Both go through acceptProof, which validates the file before the draft changes.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == CAMERA_PROOF) {
            if (result != RESULT_OK) return;
            // A null intent and a missing extra both end in the same retry message.
            String value = data == null ? "" : data.getStringExtra(ProofCaptureActivity.EXTRA_PROOF_URI);
            if (value == null || value.trim().isEmpty()) {
                message("La caméra intégrée n’a pas remis la photo. Réessayez.");
                return;
            }
            acceptProof(Uri.parse(value), true);
            return;
        }
        if (code == PICK_PROOF && result == RESULT_OK && data != null && data.getData() != null) {
            Uri photo = data.getData();
            // Keeping the read grant lets the saved proof_uri stay readable after a restart. If
            // the grant fails, the URI is still tried for the current session.
            try { getContentResolver().takePersistableUriPermission(photo, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
            acceptProof(photo, false);
        }
    }

    /* Recovers a photo left by a camera capture, validates it in the
       background and records the stable copy in the draft. */
    private void acceptCameraProof(Uri pending, Intent cameraResult) {
        // The earlier proof is remembered, so its file can be deleted once a different one
        // replaces it.
        String previous = draft.optString("proof_uri");
        task(() -> {
            // The limit falls back to 6291456 bytes, matching the size shown on the proof screen.
            int max = boot.optInt("max_proof_bytes", 6291456);
            Uri stable = ProofCamera.recoverCaptured(getApplicationContext(), pending, cameraResult, max);
            CtcApi.Proof p = CtcApi.proof(getApplicationContext(), stable, max);
            // The label joins the file name with its size in whole kilobytes. For example, 2048000
            // bytes gives 2000 Ko.
            return J.object("uri", stable.toString(), "label", p.name + " · " + (p.bytes.length / 1024) + " Ko");
        }, selected -> {
            draft.remove("pending_camera_uri");
            J.put(draft, "proof_uri", selected.getString("uri"));
            J.put(draft, "proof_label", selected.getString("label"));
            persist();
            ProofCamera.revoke(this, pending);
            // The pending capture is deleted only when it was copied to a different stable URI.
            // Deleting it when the two are equal would remove the recorded proof itself.
            if (!pending.toString().equals(selected.getString("uri"))) ProofCamera.deletePending(this, pending.toString());
            if (!previous.equals(selected.getString("uri"))) ProofCamera.deletePending(this, previous);
            draw();
        }, () -> {
            // On failure the pending capture is released and deleted, so nothing is left behind,
            // and the draft no longer points at it.
            draft.remove("pending_camera_uri"); saveQuietly();
            ProofCamera.revoke(this, pending);
            ProofCamera.deletePending(this, pending.toString());
            draw();
        });
    }

    /* Validates and stores the chosen proof in the background before
       recording it as draft.proof_uri. */
    private void acceptProof(Uri source, boolean fromCamera) {
        // The proof it replaces is remembered, so that file can be deleted after a successful
        // switch.
        String previous = draft.optString("proof_uri");
        task(() -> {
            CtcApi.Proof p = CtcApi.proof(getApplicationContext(), source, boot.optInt("max_proof_bytes"));
            // Files the app already owns are kept where they are. Anything else is copied from the
            // validated bytes, so the draft never depends on a third-party URI.
            Uri selected = ProofCamera.isOwn(getApplicationContext(), source)
                    ? source : ProofCamera.persist(getApplicationContext(), p);
            return J.object("uri", selected.toString(), "label", p.name + " · " + (p.bytes.length / 1024) + " Ko");
        }, selected -> {
            draft.remove("pending_camera_uri");
            J.put(draft, "proof_uri", selected.getString("uri"));
            J.put(draft, "proof_label", selected.getString("label"));
            persist();
            if (fromCamera) ProofCamera.revoke(this, source);
            // The old proof is deleted only when the new URI differs, so choosing the same file
            // again keeps it.
            if (!previous.equals(selected.getString("uri"))) ProofCamera.deletePending(this, previous);
            draw();
        }, () -> {
            draft.remove("pending_camera_uri"); saveQuietly();
            // This also redraws as the task starts, while busy; the photo is dropped only after a
            // failure.
            if (fromCamera && !busy) {
                ProofCamera.revoke(this, source);
                ProofCamera.deletePending(this, source.toString());
            }
            draw();
        });
    }

    /**
     * Checks the confirmations, sender, proof and operator locally, then does the reservation in
     * the background. Failures are written back to the store, and the third callback reloads them
     * from there.
     */
    private void submit() {
        capture();
        if (!draft.optBoolean("transfer_confirmed")) { message("Confirmez que votre transfert a été effectué."); return; }
        if (!draft.optBoolean("terms_accepted")) { message("Acceptez les conditions de vente avant de confirmer votre réservation."); return; }
        if (!BookingRules.validPhone(draft.optString("sender")) || draft.optString("proof_uri").isEmpty() || account() == null) { message("Vérifiez l’opérateur, le numéro expéditeur et la preuve."); return; }
        // The draft is persisted before any network call. If this fails, the submission stops with
        // a message saying that nothing was sent.
        try { persist(); }
        catch (Exception e) { message("Impossible de sécuriser la reprise de cet envoi. Aucun envoi n’a été effectué."); return; }
        // Snapshots of the draft and the chosen account keep the background work independent of
        // later changes on screen.
        JSONObject input = J.copy(draft), selected = J.copy(account());
        task(() -> {
            /* Re-read the server quote immediately before the multipart upload. */
            JSONObject fresh = api.get("bootstrap");
            if (!fresh.optBoolean("online_enabled") || !fresh.optBoolean("transfer_enabled"))
                throw new IllegalStateException("Les paiements en ligne sont fermés.");
            JSONObject latest = api.form(fresh.getString("ajax_url"), quoteFields(input, fresh));
            validateQuote(latest, input);
            JSONObject saved = input.getJSONObject("quote");
            // The fresh quote must match the one the user paid against in USD total, franc total
            // and rate, compared as strings through sameMoney. Any difference stops the process
            // before anything is uploaded.
            if (!BookingRules.sameMoney(latest.optString("total_usd"), saved.optString("total_usd"))
                    || !BookingRules.sameMoney(latest.optString("total_fc"), saved.optString("total_fc"))
                    || !BookingRules.sameMoney(latest.optString("exchange_rate_fc"), saved.optString("exchange_rate_fc")))
                throw new IllegalStateException("Le montant a changé. Si vous avez déjà payé, contactez CTC sans refaire de transfert.");
            // The chosen account must still exist with both the same key and the same number. A
            // renumbered account under the same key is rejected.
            boolean accountAvailable = false;
            JSONArray current = J.array(fresh, "accounts");
            for (int i = 0; i < current.length(); i++) {
                JSONObject option = current.optJSONObject(i);
                if (option != null && option.optString("key").equals(selected.optString("key"))
                        && option.optString("number").equals(selected.optString("number"))) accountAvailable = true;
            }
            if (!accountAvailable) throw new IllegalStateException(
                    "Les coordonnées Mobile Money ont changé. Contactez le cinéma pour vérifier votre transfert.");
            CtcApi.Proof proof = CtcApi.proof(getApplicationContext(), Uri.parse(input.getString("proof_uri")),
                    fresh.optInt("max_proof_bytes"));
            // An existing token is reused, so a resend is recognisable as the same submission.
            // Only the first attempt creates a token from the server time.
            String requestToken = input.optString("request_token");
            if (requestToken.isEmpty()) requestToken = BookingRules.requestToken(fresh.getLong("server_time"));
            J.put(input, "request_token", requestToken);
            // send_state "sending" is stored together with the token before the upload. If the app
            // dies mid-request, the next launch shows the recovery screen instead of a fresh
            // submit.
            J.put(input, "send_state", "sending");
            store.set("draft", input);
            // The expected total and rate sent to the server come from the saved quote the user
            // saw, not from the quote just re-fetched.
            JSONObject post = J.object(
                    "ctc_mobile_version", "4", "ctc_mobile_request", requestToken,
                    "ctc_app_version_code", String.valueOf(BuildConfig.VERSION_CODE),
                    "ctc_app_version_name", BuildConfig.VERSION_NAME,
                    "ctc_app_platform", "android",
                    "ctc_ticket_terms_accept", input.optBoolean("terms_accepted") ? "1" : "",
                    "ctc_ticket_terms_version", "",
                    "ctc_action", "reserve_ticket",
                    "ctc_nonce", fresh.getString("reservation_nonce"), "ctc_website", "",
                    "ctc_reservation_choice", "session:" + input.optInt("session_id"),
                    "session_id", input.optInt("session_id"),
                    "ctc_selected_movie_id", input.optInt("movie_id"),
                    "ctc_branch_premiere_id", input.optInt("premiere_id"),
                    "ticket_single", input.optInt("single"), "ticket_couple", input.optInt("couple"),
                    "ticket_child", input.optInt("child"), "customer_name", input.optString("customer_name"),
                    "customer_phone", input.optString("customer_phone"), "customer_email", input.optString("customer_email"),
                    "coupon_code", input.optString("coupon"), "ctc_branch_special_coupon_code", input.optString("coupon"),
                    "ctc_no_coupon_popup_ack", "1", "delivery_mode", "pickup",
                    "ctc_branch_payment_choice", "transfer",
                    "ctc_branch_inline_payment_method", selected.optString("label"),
                    "ctc_branch_inline_sender", input.optString("sender"),
                    "ctc_mobile_expected_total", saved.optString("total_usd"),
                    "ctc_mobile_expected_rate", saved.optString("exchange_rate_fc"));
            try {
                // Purchases linked to an account go through the account API when someone is signed
                // in. All others use the plain multipart endpoint with the same fields and proof.
                JSONObject result = input.optBoolean("associate_account") && !accountOwner.isEmpty()
                        ? new AccountApi(this).purchase(fresh.getString("reservation_url"), post,
                                "ctc_branch_inline_payment_proof", proof)
                        : api.multipart(fresh.getString("reservation_url"), post,
                        "ctc_branch_inline_payment_proof", proof);
                JSONObject ticket = result.getJSONObject("ticket");
                remember(ticket, input);
                // The stored draft and proof file are cleared only after remember() has saved the
                // ticket. If saving fails, the generic handler below marks the draft uncertain
                // instead of losing it.
                store.set("draft", null);
                ProofCamera.deletePending(this, input.optString("proof_uri"));
                return ticket;
            } catch (CtcApi.Failure e) {
                /* A definitive rejection can be corrected and sent again;
                   any other failure stays "uncertain" until the server
                   is asked for the result. */
                if (e.definitive) {
                    J.put(input, "send_state", "ready");
                    // A terms_required rejection also unticks the terms box, so the user must
                    // accept again before resending.
                    if ("terms_required".equals(e.code)) J.put(input, "terms_accepted", false);
                } else {
                    J.put(input, "send_state", "uncertain");
                }
                store.set("draft", input); throw e;
            } catch (Exception e) { J.put(input, "send_state", "uncertain"); store.set("draft", input); throw e; }
        }, reservation -> {
            draft = new JSONObject();
            Intent tickets = new Intent(this, TicketActivity.class);
            tickets.putExtra("reservation_id", reservation.optInt("reservation_id"));
            tickets.putExtra("from_reservation", true);
            tickets.putExtra("guest_ticket", reservation.optBoolean("guest_purchase"));
            startActivity(tickets);
            finish();
        }, () -> {
            // The background work updated only the stored copy. Reloading it brings the new token
            // and send_state into memory, so draw() shows the recovery or retry screen.
            try { JSONObject fresh = store.get("draft"); if (fresh.length() > 0) draft = fresh; } catch (Exception ignored) { }
            draw();
        });
    }

    /**
     * Saves the new ticket in the right store. Account purchases record whether linking succeeded
     * in account_link_pending. Guest purchases are flagged and always go to the guest store.
     */
    private void remember(JSONObject ticket, JSONObject input) throws Exception {
        /* Guards against a late result after the signed-in identity changed. */
        AuthSessionStore.require(identityEpoch);
        if (input.optBoolean("associate_account") && !accountOwner.isEmpty()) {
            boolean associated = new AccountApi(this).ensureLinked(ticket);
            J.put(ticket, "account_link_pending", !associated);
            store.saveTicket(ticket);
        } else {
            J.put(ticket, "guest_purchase", true);
            new SecureStore(this, "guest", identityEpoch).saveTicket(ticket);
        }
    }

    /**
     * Offers only a check of the server's result for the saved request token. Uploading and
     * editing are unavailable here until the outcome is known.
     */
    private void recoveryScreen() {
        title("Reprendre votre envoi");
        note("La confirmation de l’envoi est en cours ou la connexion a été interrompue.");
        LinearLayout panel = panel();
        line(panel, draft.optString("movie_title"), "Ne refaites pas de transfert. Nous allons retrouver le résultat de ce même dossier.");
        action("Vérifier le résultat de l’envoi", true, () -> {
            // The check runs on a copy, so the token and purchase details stay fixed during the
            // request.
            JSONObject pending = J.copy(draft);
            task(() -> {
                JSONObject result = api.post("recover", J.object("request_token", pending.optString("request_token")));
                if (result.optString("state").equals("completed"))
                    remember(result.getJSONObject("ticket"), pending);
                // The stored draft is cleared only after remember() succeeds for a completed
                // state, so a failed save leaves the recovery data in place.
                if (result.optString("state").equals("completed")) store.set("draft", null);
                return result;
            }, result -> {
                String state = result.optString("state");
                if (state.equals("completed")) {
                    int id = result.getJSONObject("ticket").optInt("reservation_id");
                    draft = new JSONObject();
                    Intent tickets = new Intent(this, TicketActivity.class); tickets.putExtra("reservation_id", id);
                    tickets.putExtra("guest_ticket", result.getJSONObject("ticket").optBoolean("guest_purchase"));
                    startActivity(tickets); finish();
                } else if (state.equals("not_received")) {
                    // "retryable" is not an unresolved state, so the proof screen returns. The
                    // token is kept, and the next submit resends under the same identifier.
                    J.put(draft, "send_state", "retryable"); J.put(draft, "step", 2); persist(); draw();
                    message("Aucun résultat enregistré pour cet envoi. Vous pouvez renvoyer la même preuve avec le même identifiant.");
                } else if (state.equals("failed")) {
                    /* A rejected upload starts over as a fresh attempt
                       with a new request token. */
                    draft.remove("request_token"); J.put(draft, "send_state", "ready"); J.put(draft, "step", 2); persist(); draw();
                    message(result.optString("message", "L’envoi a été refusé. Vérifiez les informations avant de réessayer."));
                } else {
                    // Any other state, such as one still being processed, leaves send_state
                    // unchanged. The recovery screen stays until a later check.
                    draw(); message("Le serveur traite encore ce dossier. Réessayez la vérification dans un instant, sans refaire de transfert.");
                }
            }, this::draw);
        });
        note("Vous pouvez aussi retrouver le billet à partir du lien personnel reçu par email ou WhatsApp, dans Mes billets.");
    }

    /**
     * Saves typed input before navigating away, because the views are not otherwise persisted.
     */
    @Override protected void beforeNavigate() { capture(); saveQuietly(); }
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (ticketingCarousel != null) ticketingCarousel.setActive(true);
    }
    @Override protected void onPause() {
        resumed = false;
        if (ticketingCarousel != null) ticketingCarousel.setActive(false);
        // Input is saved on pause only when idle and a draft exists. A successful purchase has
        // emptied the draft, so nothing is rewritten.
        if (!busy && draft.length() > 0) { capture(); saveQuietly(); }
        super.onPause();
    }
    @Override public void onBackPressed() {
        if (busy) return;
        // Back moves one step earlier only before an attempt and past step 0. Otherwise it leaves
        // normally, and it is ignored while a task is busy.
        if (!hasAttempt() && draft.optInt("step") > 0) {
            capture(); J.put(draft, "step", draft.optInt("step") - 1); saveQuietly(); draw();
        } else super.onBackPressed();
    }
}
