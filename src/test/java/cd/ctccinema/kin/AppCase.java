package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import host.CameraStandIn;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the app's screens as a person would, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = {CameraStandIn.class, CameraStandIn.Preview.class})
public abstract class AppCase {
    @Before public void host() { Host.prepare(); CameraStandIn.install(); }

    /** Opens a screen in the foreground, with window focus as a phone gives it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) { return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get(); }

    // Uses a plain intent aimed at the screen, with no extras.
    static <T extends Activity> T open(Class<T> type) { return open(type, new Intent(RuntimeEnvironment.getApplication(), type)); }

    // Lists every text shown under the window's root view, used for both checks and failure
    // messages.
    static List<String> screen(Activity activity) { return Host.texts(activity.getWindow().getDecorView()); }

    // On timeout, the failure message quotes the whole screen to make it clear what was shown
    // instead.
    static void waitFor(Activity activity, String text) {
        try { Host.idleUntil(() -> screen(activity).contains(text), 20_000); }
        catch (AssertionError e) { throw new AssertionError("\"" + text + "\" not shown; the screen reads " + screen(activity)); }
    }

    // Lets queued work run for about 300 ms; the 5-second limit only guards the wait itself.
    static void settle() { long end = System.nanoTime() + 300_000_000L; Host.idleUntil(() -> System.nanoTime() > end, 5_000); }

    /** Clicks the view that shows text, or the nearest clickable view holding it, once it is enabled. */
    static void tap(View root, String text) {
        // A one-element array lets the polling lambda hand the found view back out.
        View[] target = new View[1];
        try {
            Host.idleUntil(() -> {
                // The search is repeated on each poll; from the match, it climbs to the nearest
                // clickable ancestor but stops below an AdapterView, whose rows are clicked
                // through the list.
                View view = find(root, text);
                while (view != null && !view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
                target[0] = view;
                // Polling continues until the view exists and is enabled, so a button that is
                // disabled during a request is tapped only once it is ready.
                return view != null && view.isEnabled();
            }, 20_000);
        } catch (AssertionError e) { throw new AssertionError("No enabled \"" + text + "\" in " + Host.texts(root)); }
        View view = target[0];
        // A list row is clicked through performItemClick with its position and id, because the
        // list's item listener would not run from performClick on the row.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
        // Gives the click's work time to run before the test continues.
        settle();
    }

    static void tap(Activity activity, String text) { tap(activity.getWindow().getDecorView(), text); }

    // Searches depth-first in child order and returns the first match; subtrees that are invisible
    // or gone are skipped entirely.
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The index-th text field under root. */
    static EditText field(View root, int index) {
        // Fields are gathered in depth-first order from visible views only, so index 0 is the
        // first visible field on the screen.
        List<EditText> found = new ArrayList<>();
        collectFields(root, found);
        return found.get(index);
    }

    private static void collectFields(View view, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
    }

    static EditText field(Activity activity, int index) { return field(activity.getWindow().getDecorView(), index); }

    /** The showing dialog that reads text, waiting for it to appear. */
    static Dialog dialog(String text) {
        // Holds the matching dialog found inside the polling lambda.
        Dialog[] found = new Dialog[1];
        Host.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) { found[0] = d; return true; }
            return false;
        }, 20_000);
        return found[0];
    }

    // Checks only once, without waiting, so it can confirm that a dialog is absent.
    static boolean dialogShown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) return true;
        return false;
    }

    static void tapDialog(String dialogText, String button) { tap(dialog(dialogText).getWindow().getDecorView(), button); }

    // Takes the next intent the screen started, so successive calls return successive launches.
    static Intent nextStarted(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

    // The eight-byte PNG signature, followed by the length and type of an IHDR chunk; this header
    // alone is enough for the proof to look like an image.
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /** Chooses a proof through the screen's button and the phone's file picker. */
    static void pickProof(Activity screen, String button, String name) {
        tap(screen, button);
        tapDialog("Preuve de paiement", "Choisir une image ou un PDF sur le téléphone");
        pick(screen, name, PNG);
    }

    /** Answers the file picker the screen opened with a document holding bytes. */
    static void pick(Activity activity, String name, byte[] bytes) {
        // Fails unless the screen opened a document picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        // Binds the document URI to the given bytes, so the app's content resolver reads them when
        // it opens the chosen file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        settle();
    }

    /** The last code the server stand-in "sent" to email, read from its mail-out file. */
    static String mailedCode(String email) throws Exception {
        String code = null;
        // Reads every line and keeps the last match, so the newest code sent to that address wins;
        // the method returns null when none is found.
        for (String line : Files.readAllLines(Path.of(System.getProperty("ctc.mailout")), StandardCharsets.UTF_8)) {
            Matcher m = Pattern.compile("À : " + Pattern.quote(email) + " .*: ([0-9]{6})$").matcher(line);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** A seeded reservation kept on this phone as a guest ticket, as an import leaves it. */
    static Intent guestTicket(Class<? extends Activity> screen, int id, String accessKey) throws Exception {
        // Saves the reservation id and access key in the default SecureStore, the same place an
        // imported guest ticket is kept.
        new SecureStore(RuntimeEnvironment.getApplication()).saveTicket(new JSONObject().put("reservation_id", id).put("access_key", accessKey));
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("reservation_id", id).putExtra("guest_ticket", true);
    }

    /** Signs in through the app's own account calls, as AccountActivity does. */
    static void signIn(String email) throws Exception {
        AccountApi api = new AccountApi(RuntimeEnvironment.getApplication());
        // Requests a challenge, then verifies it with the code mailed for it; the generation from
        // the api is passed on so that login accepts the session.
        JSONObject session = api.verify(api.start(email).getString("challenge_id"), mailedCode(email));
        new AuthSessionStore(RuntimeEnvironment.getApplication()).login(session, api.generation);
        settle();
    }
}
