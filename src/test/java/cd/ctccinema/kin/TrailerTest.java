/*
 * Checks how the trailer screen chooses a player from the URL. YouTube and Vimeo links become
 * embeds loaded into a WebView, a direct .mp4 link goes to a media3 PlayerView, and the .avi link
 * gets a refusal message. child searches the view tree for the first view of a given class, so the
 * tests can reach the WebView or PlayerView without ids.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrailerTest extends AppCase {
    private static TrailerActivity trailer(String url) {
        return open(TrailerActivity.class, new Intent(RuntimeEnvironment.getApplication(), TrailerActivity.class).putExtra("trailer_url", url).putExtra("movie_title", "Film"));
    }

    /**
     * Depth-first and pre-order: the view itself is returned if it matches, then each child
     * subtree in index order, and null if nothing under it matches.
     */
    private static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = child(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void embedsPlayInTheWebViewAndOtherLinksAreRefused() {
        TrailerActivity youtube = trailer("https://www.youtube.com/watch?v=aqz-KE-bpKQ");
        WebView web = child(youtube.getWindow().getDecorView(), WebView.class);
        // A watch?v= link is rewritten to the youtube-nocookie embed with playsinline=1, found as
        // the src in the HTML passed to loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src='https://www.youtube-nocookie.com/embed/aqz-KE-bpKQ?playsinline=1"));
        tap(youtube, "Plein écran");
        assertFalse(screen(youtube).contains("Plein écran"));
        // Back must first leave full screen, which brings the button back, rather than close the
        // screen.
        youtube.onBackPressed();
        assertTrue(screen(youtube).contains("Plein écran"));
        waitFor(youtube, "Publicité");

        WebView vimeo = child(trailer("https://vimeo.com/channels/staff/76979871").getWindow().getDecorView(), WebView.class);
        // For a channel URL the numeric id is taken from the end of the path, and dnt=1 is added
        // after playsinline=1.
        assertTrue(shadowOf(vimeo).getLastLoadDataWithBaseURL().data.contains("src='https://player.vimeo.com/video/76979871?playsinline=1&dnt=1'"));

        TrailerActivity refused = trailer("https://cinema.example/media/trailer-griot.avi");
        assertTrue(screen(refused).contains("Le lien de cette bande-annonce n’est pas compatible avec le lecteur intégré."));
    }

    @Test public void directVideoPlaysInThePlayerWithItsRecoveryButtons() {
        TrailerActivity screen = trailer("https://cinema.example/media/trailer-mission.mp4");
        waitFor(screen, "Bande-annonce · lecture dans l’application");
        PlayerView first = child(screen.getWindow().getDecorView(), PlayerView.class);
        // The tag names the render surface; the first playback uses surface_view.
        assertEquals("surface_view", first.getTag());

        // This recovery button must rebuild the player on a texture view, as the tag then shows.
        tap(screen, "J’ai le son, mais pas l’image");
        PlayerView second = child(screen.getWindow().getDecorView(), PlayerView.class);
        assertEquals("texture_view", second.getTag());
        waitFor(screen, "Bande-annonce · lecture dans l’application");

        tap(screen, "Plein écran");
        assertFalse(screen(screen).contains("Relancer la vidéo"));
        assertNotNull(child(screen.getWindow().getDecorView(), PlayerView.class));
        screen.onBackPressed();
        tap(screen, "Relancer la vidéo");
        // Restarting must put in a new PlayerView, not reuse the one from before.
        assertNotSame(second, child(screen.getWindow().getDecorView(), PlayerView.class));
        waitFor(screen, "Bande-annonce · lecture dans l’application");
    }
}
