/*
 * Exercises the OneSignal wiring through the state OneSignal records in this test setup: the
 * channel tag, the click listeners the app registered and a count of permission requests. A
 * clicked notification built in the test must start MainActivity with the announcement image and
 * film id. MainActivity must then show the film and mark the notice as seen. Intents carrying a
 * tab or movie_id extra must select that tab or film, both on first launch and through onNewIntent
 * on a running activity.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppCase {
    /**
     * Only the additional data and the raw payload vary. Title and body are fixed, so the dialog
     * title checked below can only come from ctc_title in the data.
     */
    private static OneSignal.Notification notice(JSONObject data, String raw) {
        return new OneSignal.Notification() {
            public JSONObject getAdditionalData() { return data; }
            public String getTitle() { return "Titre OneSignal"; }
            public String getBody() { return "Texte OneSignal"; }
            public String getRawPayload() { return raw; }
        };
    }

    @Test public void aClickedNotificationOpensItsNoticeAndFilm() throws Exception {
        assertEquals("android_native", OneSignal.getUser().tags.get("ctc_channel"));
        JSONObject data = new JSONObject().put("ctc_notice_id", "push-7").put("ctc_title", "Avant-première ce soir")
                .put("ctc_message", "Venez découvrir le film.").put("ctc_kind", "film").put("ctc_movie_id", 2);
        // The most recently added click listener is the one treated as the app's.
        OneSignal.ClickListener app = OneSignal.getNotifications().clickListeners.get(OneSignal.getNotifications().clickListeners.size() - 1);
        // The image URL sits under bicon in the raw JSON payload, not in the additional data; the
        // extra checked below shows the app reads it from there.
        app.onClick(() -> notice(data, "{\"bicon\":\"https://cinema.example/media/news-push.png\"}"));
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://cinema.example/media/news-push.png", opened.getStringExtra("announcement_image_url"));
        assertEquals(2, opened.getIntExtra("movie_id", 0));

        MainActivity main = open(MainActivity.class, opened);
        waitFor(main, "‹  Films disponibles");
        waitFor(main, "Kinshasa Nuit Blanche");
        // Confirming the announcement dialog must move to the film's session list.
        tapDialog("Avant-première ce soir", "Voir dans l’application");
        assertTrue(screen(main).contains("Séances disponibles"));
        assertTrue(screen(main).contains("Kinshasa Nuit Blanche"));
        // The notice counts as seen under the key announcement_ plus its id, in the ctc_mobile_ads
        // preferences.
        assertTrue(main.getSharedPreferences("ctc_mobile_ads", 0).getBoolean("announcement_push-7", false));
    }

    @Test public void notificationPermissionIsAskedOnce() {
        int before = OneSignal.getNotifications().permissionRequests;
        open(MainActivity.class);
        open(MainActivity.class);
        // Two launches add exactly one request, so the second launch must not ask again.
        assertEquals(before + 1, OneSignal.getNotifications().permissionRequests);
    }

    @Test public void tabAndMovieExtrasOpenThatTabOrFilm() {
        // Tab 3 is the tickets tab, recognised by its heading.
        MainActivity tickets = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 3));
        assertTrue(screen(tickets).contains("Billets sur cet appareil"));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(running.get(), "Prochaines séances");
        // This covers an app that is already open: movie_id arrives through newIntent and must
        // still switch to that film's sessions.
        running.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("movie_id", 3));
        assertTrue(screen(running.get()).contains("Mission Équateur"));
        assertTrue(screen(running.get()).contains("Séances disponibles"));
    }
}
