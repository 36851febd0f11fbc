/*
 * Drives the account screen through three states chosen on each redraw: an email form, a six-digit
 * code form once a challenge id is held, and the signed-in menu. Every button runs its network
 * call through a fresh AccountApi inside task, with draw as the failure handler, and the success
 * handlers update email, challenge, resendAt or the stored session before calling draw again. The
 * screen is rebuilt from scratch each time, so these fields, not the views, carry state between
 * redraws.
 */
package cd.ctccinema.kin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

public final class AccountActivity extends NativeActivity {
   private AuthSessionStore sessions;
   private String email = "";
   /**
    * Empty means no code has been requested; draw uses this to choose between the email form and
    * the code form, and clearing it returns the user to the email form.
    */
   private String challenge = "";
   /**
    * Epoch milliseconds before which a resend is refused: now plus the server's resend_after
    * seconds, which defaults to 60, giving now + 60000.
    */
   private long resendAt;
   private boolean profile;
   @Override public void onCreate(Bundle state) {
      super.onCreate(state); sessions = new AuthSessionStore(this); draw();
   }
   @Override protected void identityChanged() {
      // The null check skips the reset when this runs before onCreate has built the session store;
      // otherwise a pending challenge is dropped and busy is cleared, so the redraw starts from
      // the email form.
      if (sessions != null) { busy = false; challenge = ""; draw(); }
   }
   private void draw() {
      layout(4); title(getString(R.string.account_title));
      note(getString(R.string.account_subtitle));
      if (sessions.signedIn()) connected();
      else {
         if (challenge.isEmpty()) {
            note(getString(R.string.ctc_account_000));
            EditText address = field(getString(R.string.ctc_account_001), email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            action(getString(R.string.ctc_account_002), true, () -> {
               email = address.getText().toString().trim();
               if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { message(getString(R.string.ctc_account_003)); return; }
               AccountApi api = new AccountApi(this);
               // Each action builds its AccountApi at tap time, so the generation it captures is
               // the one current when the user acted.
               task(() -> api.start(email), r -> { challenge = r.getString("challenge_id");
                  resendAt = System.currentTimeMillis() + r.optInt("resend_after", 60) * 1000L; draw(); }, this::draw);
            });
         } else {
            note("Saisissez le code envoyé à " + email + ". Il expire après 10 minutes.");
            // LengthFilter only caps typing at six characters; the six-digit check below still
            // rejects shorter codes.
            EditText code = field(getString(R.string.ctc_account_004), "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            action(getString(R.string.ctc_account_005), true, () -> {
               String input = code.getText().toString(); if (!input.matches("[0-9]{6}")) { message(getString(R.string.ctc_account_006)); return; }
               AccountApi api = new AccountApi(this); task(() -> api.verify(challenge, input), r -> {
                  // login receives the generation captured by this api; clearing challenge
                  // afterwards lets draw fall through to connected.
                  sessions.login(r, api.generation); challenge = ""; draw(); }, this::draw);
            });
            action(getString(R.string.ctc_account_007), false, () -> {
               // Rounds the remaining wait up to whole seconds: 1500 ms left gives (1500 + 999) /
               // 1000 = 2, 1 ms gives 1, and any time at or past resendAt gives 0 or less, which
               // lets the resend through.
               long seconds = (resendAt - System.currentTimeMillis() + 999) / 1000;
               if (seconds > 0) { message("Patientez encore " + seconds + " secondes."); return; }
               AccountApi api = new AccountApi(this); task(() -> api.resend(email), r -> {
                  challenge = r.getString("challenge_id"); resendAt = System.currentTimeMillis() + r.optInt("resend_after", 60) * 1000L; draw(); }, this::draw);
            });
            action(getString(R.string.ctc_account_008), false, () -> { challenge = ""; draw(); });
         }
         if (busy) progress(getString(R.string.ctc_account_009));
         // Returns to MainActivity on tab 0 with CLEAR_TOP, so an existing MainActivity in the
         // task is brought forward instead of stacked, then closes this screen.
         action(getString(R.string.ctc_account_010), false, () -> { startActivity(new Intent(this, MainActivity.class).putExtra("tab", 0).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); });
         note(getString(R.string.ctc_account_039)); privacy();
      }
   }
   private void connected() {
      JSONObject customer = sessions.customer();
      // Falls back to a generic heading when the stored customer has no name or an empty one.
      section(customer.optString("name", "").isEmpty() ? getString(R.string.ctc_account_011) : customer.optString("name")); note(customer.optString("email") + " · email vérifié");
      if (profile) {
         EditText name = field(getString(R.string.ctc_account_012), customer.optString("name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
         EditText phone = field(getString(R.string.ctc_account_013), customer.optString("phone"), InputType.TYPE_CLASS_PHONE);
         CheckBox marketing = new CheckBox(this); marketing.setText(getString(R.string.ctc_account_014)); marketing.setTextColor(WHITE); marketing.setChecked(customer.optBoolean("marketing_consent")); content.addView(marketing, gap(-1, -2, 14));
         action(getString(R.string.ctc_account_015), true, () -> {
            // All three profile fields are sent together, trimmed, so saving overwrites both name
            // and phone even if only one changed.
            JSONObject body = J.object("name", name.getText().toString().trim(), "phone", phone.getText().toString().trim(), "marketing_consent", marketing.isChecked());
            // The returned customer replaces the stored one under the api's generation, and
            // profile is cleared so the menu returns.
            AccountApi api = new AccountApi(this); task(() -> api.post("me", body), r -> { sessions.updateCustomer(r.getJSONObject("customer"), api.generation); profile = false; draw(); }, this::draw);
         });
         action(getString(R.string.ctc_account_016), false, () -> { profile = false; draw(); });
      } else {
         action(getString(R.string.ctc_account_017), true, () -> history("upcoming"));
         action(getString(R.string.ctc_account_018), false, () -> history("all"));
         action(getString(R.string.ctc_account_019), false, () -> history("presales"));
         action(getString(R.string.ctc_account_020), false, () -> { profile = true; draw(); });
         action(getString(R.string.ctc_account_021), false, () -> { AccountApi api=new AccountApi(this); task(()->api.get("me"), r->{sessions.updateCustomer(r.getJSONObject("customer"),api.generation); draw();}, this::draw); });
         action(getString(R.string.ctc_account_022), false, () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
         action(getString(R.string.ctc_account_023), false, () -> new AlertDialog.Builder(this).setTitle(getString(R.string.ctc_account_024)).setMessage(getString(R.string.ctc_account_036)).setNegativeButton(getString(R.string.ctc_account_025), null).setPositiveButton(getString(R.string.ctc_account_026), (d, w) -> logout()).show());
         // The local session is cleared only after the server accepts logout-all; on failure draw
         // runs and the user stays signed in.
         action(getString(R.string.ctc_account_027), false, () -> new AlertDialog.Builder(this).setTitle(getString(R.string.ctc_account_028)).setMessage(getString(R.string.ctc_account_035)).setNegativeButton(getString(R.string.ctc_account_025), null).setPositiveButton(getString(R.string.ctc_account_029), (d, w) -> { AccountApi api = new AccountApi(this); task(() -> api.post("auth/logout-all", new JSONObject()), r -> logout(), this::draw); }).show());
         action(getString(R.string.ctc_account_030), false, () -> startActivity(new Intent(this, AccountTicketsActivity.class).putExtra("export", true)));
         // The body carries confirm DELETE; on success the local session is cleared and redrawn
         // first, then the confirmation message is shown.
         action(getString(R.string.ctc_account_031), false, () -> new AlertDialog.Builder(this).setTitle(getString(R.string.ctc_account_032)).setMessage(getString(R.string.ctc_account_037)).setNegativeButton(getString(R.string.ctc_account_025), null).setPositiveButton(getString(R.string.ctc_account_033), (d, w) -> { AccountApi api = new AccountApi(this); task(() -> api.delete("me", J.object("confirm", "DELETE")), r -> { logout(); message(getString(R.string.ctc_account_034)); }, this::draw); }).show());
      }
      privacy();
   }
   private void privacy() {
      note(getString(R.string.ctc_account_040));
   }
   private void history(String scope) { startActivity(new Intent(this, AccountTicketsActivity.class).putExtra("scope", scope)); }
   /**
    * Clears under the current global generation rather than one captured earlier; if clearing
    * throws, only an error message appears and profile and the screen stay as they were.
    */
   private void logout() { try { sessions.clear(AuthSessionStore.generation()); profile = false; draw(); } catch (Exception e) { message(getString(R.string.ctc_account_038)); } }
}
