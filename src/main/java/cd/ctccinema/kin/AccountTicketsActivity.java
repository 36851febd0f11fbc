/*
 * Lists the signed-in customer's reservations page by page, merging each page into items with
 * duplicates dropped by reservation id, and rebuilds the whole screen on every change. load
 * fetches the page after cursor for the chosen scope; refresh and a successful receipt claim empty
 * the list and start again from the first page. In export mode it also writes the customer and the
 * loaded items to a JSON document the user picks.
 */
package cd.ctccinema.kin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountTicketsActivity extends NativeActivity {
   private final JSONArray items = new JSONArray();
   /**
    * Reservation ids already in items; a row without reservation_id counts as 0, so only the first
    * such row is kept.
    */
   private final HashSet<Integer> seen = new HashSet<>();
   private String scope = "all";
   private String cursor = "";
   private String error = "";
   private JSONObject exportData;
   private boolean loaded;
   /**
    * Starts true so the load button shows before the first page; becomes false when the server
    * reports no more pages or sends no cursor.
    */
   private boolean more = true;
   private boolean exportMode;
   @Override public void onCreate(Bundle state) {
      super.onCreate(state); scope = getIntent().getStringExtra("scope"); if (scope == null) scope = "all";
      exportMode = getIntent().getBooleanExtra("export", false);
      // Without a session the screen closes before any draw or request.
      if (!new AuthSessionStore(this).signedIn()) { finish(); return; }
      draw(); load();
   }
   private void load() {
      // Ignored while busy is set, so repeated taps on the load button do not start a second
      // request.
      if (busy) return;
      // Cursor and scope are copied first so the request uses the values from tap time.
      AccountRepository repository = new AccountRepository(this); String requested = cursor; String filter = scope;
      task(() -> repository.page(filter, requested), r -> {
         JSONArray page = J.array(r, "items");
         for (int i = 0; i < page.length(); i++) { JSONObject t = page.optJSONObject(i); if (t != null && seen.add(t.optInt("reservation_id"))) items.put(t); }
         // A null next_cursor becomes empty, and more needs both has_more and a cursor: has_more
         // true with no cursor stops paging.
         cursor = r.isNull("next_cursor") ? "" : r.optString("next_cursor"); more = r.optBoolean("has_more") && !cursor.isEmpty(); loaded = true; error = ""; draw();
      }, this::draw);
   }
   private void draw() {
      layout(3); title(getString(exportMode ? R.string.ctc_account_030 : (scope.equals("upcoming") ? R.string.ctc_account_017 : scope.equals("presales") ? R.string.ctc_account_019 : R.string.ctc_account_018))); note(getString(R.string.ctc_account_041));
      if (items.length() == 0) note(getString(busy ? R.string.ctc_account_042 : (loaded ? R.string.ctc_account_043 : R.string.ctc_account_044)));
      for (int i = 0; i < items.length(); i++) {
         JSONObject t = items.optJSONObject(i); if (t == null) continue; LinearLayout p = panel();
         line(p, t.optString("movie_title", getString(R.string.ctc_account_045)), t.optString("session_label")); p.addView(text(t.optString("status_label"), 14, GOLD, true));
         p.addView(text(t.optInt("seats") + " place(s) · " + money(t.optDouble("amount"), t.optString("currency", "USD")), 13, MUTED, false));
         p.setContentDescription("Ouvrir " + t.optString("movie_title") + ", " + t.optString("status_label")); p.setFocusable(true); p.setBackground(tappable(PANEL, GOLD, 14));
         p.setOnClickListener(v -> startActivity(new Intent(this, TicketActivity.class).putExtra("reservation_id", t.optInt("reservation_id")).putExtra("account_ticket", true)));
      }
      if (more) action(getString(busy ? R.string.ctc_account_042 : R.string.ctc_account_046), false, this::load);
      action(getString(R.string.ctc_account_047), false, () -> { while (items.length() > 0) items.remove(items.length() - 1); seen.clear(); cursor = ""; more = true; loaded = false; load(); });
      action(getString(R.string.ctc_account_048), true, this::claim);
      // The snapshot is taken at tap time; complete is false when more pages were never loaded.
      if (exportMode) { note(getString(R.string.ctc_account_049)); action(getString(R.string.ctc_account_050), true, () -> { exportData = J.object("customer", new AuthSessionStore(this).customer(), "items", items, "complete", !more); Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").putExtra(Intent.EXTRA_TITLE, "CTC-mes-donnees.json").addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 94); }); }
   }
   private void claim() {
      EditText input = new EditText(this); input.setHint(getString(R.string.ctc_account_051));
      new AlertDialog.Builder(this).setTitle(getString(R.string.ctc_account_048)).setMessage(getString(R.string.ctc_account_052)).setView(input).setNegativeButton(getString(R.string.ctc_account_025), null).setPositiveButton(getString(R.string.ctc_account_053), (d, w) -> {
         String link = input.getText().toString().trim(); AccountRepository repo = new AccountRepository(this);
         task(() -> repo.claim(link), r -> { message(getString(R.string.ctc_account_054)); while (items.length() > 0) items.remove(items.length() - 1); seen.clear(); cursor = ""; more = true; loaded = false; load(); }, this::draw);
      }).show();
   }
   @Override protected void onActivityResult(int request, int result, Intent data) {
      super.onActivityResult(request, result, data);
      // Ignores other request codes, cancelled pickers, missing URIs, and results arriving with no
      // pending export.
      if (request != 94 || result != RESULT_OK || data == null || data.getData() == null || exportData == null) return;
      // Copying then nulling exportData means each picked document receives at most one write, and
      // the generation read here is checked with require before anything is written.
      Uri uri = data.getData(); JSONObject snapshot = J.copy(exportData); exportData = null; long epoch = AuthSessionStore.generation();
      // Mode "wt" truncates an existing document so no old content remains after the new JSON.
      task(() -> { AuthSessionStore.require(epoch); try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IllegalStateException(getString(R.string.ctc_account_055));
            out.write(snapshot.toString(2).getBytes(StandardCharsets.UTF_8));
      } return new JSONObject(); }, r -> message(getString(R.string.ctc_account_056)), this::draw);
   }
   @Override protected void onDestroy() { exportData = null; while (items.length() > 0) items.remove(items.length() - 1); seen.clear(); super.onDestroy(); }
}
