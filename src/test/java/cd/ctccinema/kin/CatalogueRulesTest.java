/*
 * Checks the rules behind the catalogue and related screens by calling them directly. SessionOrder
 * orders and deduplicates sessions, and SessionTime parses dates and hours. AdFeed reads ad
 * placements, CtcApplication picks a push image, and TrailerActivity turns trailer links into
 * embed addresses.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the catalogue, ads, push and trailer screens rest on. */
public class CatalogueRulesTest extends AppCase {
    /**
     * Traced: the entries without an id or without a time are dropped. The rest sort by time then
     * id, giving a(1,100), b(2,100), c(3,200). "b again" loses to the first item with id 2.
     */
    @Test public void sessionsAreOrderedByTimeThenIdKeepingTheFirstOfEachId() {
        List<SessionOrder.Item<String>> items = new ArrayList<>();
        items.add(new SessionOrder.Item<>(3, 200, "c"));
        items.add(new SessionOrder.Item<>(2, 100, "b"));
        items.add(new SessionOrder.Item<>(1, 100, "a"));
        items.add(new SessionOrder.Item<>(2, 300, "b again"));
        items.add(new SessionOrder.Item<>(0, 50, "no id"));
        items.add(new SessionOrder.Item<>(4, -1, "no time"));
        assertEquals(List.of("a", "b", "c"), SessionOrder.serverVisible(items));
        // The input list keeps all six items, so serverVisible builds a new list instead of
        // editing its argument.
        assertEquals(6, items.size());
    }

    @Test public void sessionTimesAreParsedInKinshasaAndImpossibleDatesRefused() {
        // Seconds are ignored, so 17:00:59 gives the same milliseconds as 17:00.
        assertEquals(1766160000000L, SessionTime.parse("2025-12-19", "17:00"));
        assertEquals(SessionTime.parse("2025-12-19", "17:00"), SessionTime.parse("2025-12-19", "17:00:59"));
        // An impossible day is refused with -1 rather than rolled into the next month; another
        // date format, hour 25 and a null date are refused the same way.
        assertEquals(-1L, SessionTime.parse("2024-02-30", "10:00"));
        assertEquals(-1L, SessionTime.parse("19/12/2025", "10:00"));
        assertEquals(-1L, SessionTime.parse("2025-12-19", "25:00"));
        assertEquals(-1L, SessionTime.parse(null, "10:00"));
        // Both cases give 10: with 8 and 10 the result equals the second argument, and with 5 and
        // 12 it stays below it.
        assertEquals(10, SessionTime.nextLimit(8, 10));
        assertEquals(10, SessionTime.nextLimit(5, 12));
    }

    @Test public void adPlacementsPreferTheStructuredEntryElseTheFlatList() throws Exception {
        // When a structured placements entry exists, it is returned with its own interval.
        JSONObject structured = new JSONObject().put("placements", new JSONObject().put("home_banner", new JSONObject().put("items", new JSONArray().put(1)).put("interval_ms", 7000)));
        assertEquals(7000, AdFeed.placement(structured, "home_banner").getInt("interval_ms"));
        // Without one, the flat ads list is filtered to the wanted placement. Each kept ad gets an
        // ad_id of the form placement:id, and valid_until is server_time + 60, so 1000 gives 1060.
        JSONObject flat = new JSONObject().put("server_time", 1000).put("ads", new JSONArray()
                .put(new JSONObject().put("id", 5).put("placement", "home_banner"))
                .put(new JSONObject().put("id", 5).put("placement", "trailer_banner")));
        JSONObject built = AdFeed.placement(flat, "home_banner");
        assertEquals(1, built.getJSONArray("items").length());
        assertEquals("home_banner:5", built.getJSONArray("items").getJSONObject(0).getString("ad_id"));
        assertEquals(1060, built.getLong("valid_until"));
        // Building the placement leaves the source ads without an ad_id.
        assertFalse(flat.getJSONArray("ads").getJSONObject(0).has("ad_id"));

        // An https address with the explicit default port 443 passes; plain http, user info or any
        // other port fails.
        assertTrue(AdFeed.https("https://cinema.example:443/a.png"));
        assertFalse(AdFeed.https("http://cinema.example/a.png"));
        assertFalse(AdFeed.https("https://user@cinema.example/a.png"));
        assertFalse(AdFeed.https("https://cinema.example:8443/a.png"));
    }

    @Test public void pushImagesComeFromTheAppKeysFirstThenTheRawPayload() throws Exception {
        JSONObject keys = new JSONObject().put("image_url", "https://cinema.example/b.png").put("ctc_image_url", "http://cinema.example/a.png");
        // The https image_url is returned, while the http ctc_image_url is not.
        assertEquals("https://cinema.example/b.png", CtcApplication.notificationImage(keys, null));
        // A big_picture address in the raw JSON payload is taken with its surrounding spaces
        // trimmed.
        assertEquals("https://cinema.example/c.png", CtcApplication.notificationImage(null, "{\"big_picture\":\" https://cinema.example/c.png \"}"));
        // An address with user info is refused, and a payload that is not JSON gives an empty
        // string rather than an exception.
        assertEquals("", CtcApplication.notificationImage(new JSONObject().put("image", "https://me@cinema.example/x.png"), "not json"));
    }

    @Test public void trailerLinksBecomeEmbedsOnlyForTrueHostsAndValidIds() {
        String youtube = "https://www.youtube-nocookie.com/embed/aqz-KE-bpKQ?playsinline=1&rel=0&enablejsapi=1&origin=https%3A%2F%2Ftrailers.example";
        // Short links and shorts paths give the same privacy-host embed address with the same
        // player parameters.
        assertEquals(youtube, TrailerActivity.embedUrl("https://youtu.be/aqz-KE-bpKQ"));
        assertEquals(youtube, TrailerActivity.embedUrl("https://m.youtube.com/shorts/aqz-KE-bpKQ"));
        // An id that is too short, a look-alike host, or plain http all give null.
        assertNull(TrailerActivity.embedUrl("https://www.youtube.com/watch?v=short"));
        assertNull(TrailerActivity.embedUrl("https://notyoutube.com/watch?v=aqz-KE-bpKQ"));
        assertNull(TrailerActivity.embedUrl("http://www.youtube.com/watch?v=aqz-KE-bpKQ"));
        // A Vimeo channel path becomes a player address for its numeric id.
        assertEquals("https://player.vimeo.com/video/123456?playsinline=1&dnt=1", TrailerActivity.embedUrl("https://vimeo.com/channels/staff/123456"));
        // A direct video file gives null instead of an embed.
        assertNull(TrailerActivity.embedUrl("https://cinema.example/media/trailer.mp4"));
    }
}
