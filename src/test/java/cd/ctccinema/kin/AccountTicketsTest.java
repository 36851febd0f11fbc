/*
 * Tests the account's purchase-history screen: paging within each scope, opening a ticket from a
 * row, adding a ticket through its personal link, hiding it again, and exporting the account data
 * as JSON. The screen receives its list through the "scope" extra and its export mode through the
 * "export" extra. The seeded account used here holds 25 reservations in "all", 15 in "upcoming"
 * and 5 in "presales".
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AccountTicketsTest extends AppCase {
    private static AccountTicketsActivity history(Intent intent) { return open(AccountTicketsActivity.class, intent); }

    /**
     * Builds an intent for the history screen; the "scope" extra chooses which list is shown.
     */
    private static Intent scope(String scope) { return new Intent(RuntimeEnvironment.getApplication(), AccountTicketsActivity.class).putExtra("scope", scope); }

    /**
     * Counts the history rows by their seat line; for example, "2 place(s) · Salle 1" matches.
     */
    private static long rows(Activity screen) { return screen(screen).stream().filter(t -> t.matches("[0-9]+ place\\(s\\) · .+")).count(); }

    @Test public void historyIsPagedPerScopeAndOpensTickets() throws Exception {
        signIn("awa@example.com");
        AccountTicketsActivity all = history(scope("all"));
        waitFor(all, "Afficher plus");
        // The first page holds 20 rows and offers "Afficher plus" for the rest.
        assertEquals(20, rows(all));
        tap(all, "Afficher plus");
        waitFor(all, "Historique de mes achats");
        // The second page adds the last 5 rows, bringing the total to 25, and the button
        // disappears because nothing remains.
        host.Host.idleUntil(() -> rows(all) == 25, 20_000);
        assertFalse(screen(all).contains("Afficher plus"));
        tap(all, "Actualiser la liste");
        // Refreshing resets the list to the first page of 20.
        host.Host.idleUntil(() -> rows(all) == 20 && screen(all).contains("Afficher plus"), 20_000);

        AccountTicketsActivity upcoming = history(scope("upcoming"));
        // The upcoming list must not include paid presales that still have no scheduled screening.
        host.Host.idleUntil(() -> rows(upcoming) == 15, 20_000);
        assertFalse(screen(upcoming).contains("Paiement confirmé · séance à programmer"));
        AccountTicketsActivity presales = history(scope("presales"));
        host.Host.idleUntil(() -> rows(presales) == 5, 20_000);

        // Rows are tapped through their content description, which combines the film and the
        // status.
        tap(upcoming, "Ouvrir Les Lions du Fleuve, Billet confirmé");
        Intent opened = nextStarted(upcoming);
        TicketActivity ticket = open(TicketActivity.class, opened);
        waitFor(ticket, "Retirer ce billet de mon compte");
        assertTrue(screen(ticket).contains("Billet confirmé"));
    }

    @Test public void aTicketIsClaimedByItsLinkAndHiddenAgain() throws Exception {
        signIn("reclame@example.com");
        AccountTicketsActivity list = history(scope("all"));
        waitFor(list, "Aucune réservation dans cette liste.");
        tap(list, "Ajouter un billet par son lien");
        Dialog claim = dialog("Collez le lien personnel complet reçu par email ou WhatsApp.");
        // The pasted link carries the reservation id as ctc_receipt along with its token.
        field(claim.getWindow().getDecorView(), 0).setText("https://cinema.example/billet/?ctc_receipt=5002&token=" + Seed.LINK_5002);
        tap(claim.getWindow().getDecorView(), "Ajouter");
        tapDialog("Billet ajouté à votre compte.", "OK");
        waitFor(list, "Kinshasa Nuit Blanche");

        // Opens the claimed ticket by its id alone, as an account ticket rather than a guest
        // ticket.
        TicketActivity ticket = open(TicketActivity.class, new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class).putExtra("reservation_id", 5002));
        tap(ticket, "Retirer ce billet de mon compte");
        tapDialog("Retirer de l’historique ?", "Retirer");
        // The ticket screen closes itself once the removal is done.
        host.Host.idleUntil(ticket::isFinishing, 20_000);
        AccountTicketsActivity after = history(scope("all"));
        waitFor(after, "Aucune réservation dans cette liste.");
    }

    @Test public void accountDataIsExportedAsJsonToTheChosenDocument() throws Exception {
        signIn("awa@example.com");
        AccountTicketsActivity export = history(new Intent(RuntimeEnvironment.getApplication(), AccountTicketsActivity.class).putExtra("export", true));
        waitFor(export, "Afficher plus");
        tap(export, "Enregistrer le fichier JSON");
        // The app asks for a destination document; registering an output stream on that URI
        // captures the bytes the app writes.
        ShadowActivity.IntentForResult create = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/CTC-mes-donnees.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(document, written);
        shadowOf(export).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        tapDialog("Vos données ont été exportées.", "OK");
        JSONObject data = new JSONObject(new String(written.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("awa@example.com", data.getJSONObject("customer").getString("email"));
        // Only the 20 items loaded on the first page are exported, so the file marks itself as
        // incomplete.
        assertEquals(20, data.getJSONArray("items").length());
        assertFalse(data.getBoolean("complete"));
    }
}
