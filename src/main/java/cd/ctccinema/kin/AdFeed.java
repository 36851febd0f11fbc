/*
 * Reads ad placements from the "ads" endpoint in two layouts and checks ad URLs. A placement comes
 * from the "placements" map when present. Otherwise it is rebuilt from the flat "ads" list with
 * default carousel settings.
 */
package cd.ctccinema.kin;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdFeed {

    static JSONObject fetch() throws Exception {
        return new CtcApi().get("ads");
    }

    /**
     * Example of the fallback: key "banner" and an ad with id 7 gives ad_id "banner:7".
     * valid_until is server_time plus 60, or the local time in seconds plus 60 when server_time is
     * absent.
     */
    static JSONObject placement(JSONObject feed, String key) {
        JSONObject p = null; JSONObject all = feed.optJSONObject("placements"); if (all != null) p = all.optJSONObject(key);
        if (p != null) return J.copy(p);
        JSONArray old = J.array(feed, "ads"); JSONArray items = new JSONArray();
        for (int i=0;i<old.length();i++) { JSONObject a = old.optJSONObject(i); if (a == null || !a.optString("placement").equals(key)) continue; a=J.copy(a); J.put(a, "ad_id", key+":"+a.optInt("id")); items.put(a); }
        return J.object("items", items, "autoplay", true, "interval_ms", 5000, "valid_until", feed.optLong("server_time", System.currentTimeMillis()/1000)+60);
    }

    /**
     * Accepts only https URLs of up to 2048 characters that have a host, no user info, and the
     * default port or 443; a parse failure returns false.
     */
    static boolean https(String u) {
        try { URI x = new URI(u); return u.length()<=2048 && "https".equalsIgnoreCase(x.getScheme()) && x.getHost()!=null && x.getUserInfo()==null && (x.getPort()==-1||x.getPort()==443); }
        catch (Exception e) { return false; }
    }
}
