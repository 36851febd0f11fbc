package cd.ctccinema.kin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers without checked exceptions, so lambdas and listeners can build and copy objects.
 */
final class J {
    private J() {}

    /** Builds an object from key, value pairs; a null value leaves its key out. */
    static JSONObject object(Object... pairs) {
        JSONObject result = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(result, String.valueOf(pairs[i]), pairs[i + 1]);
        return result;
    }

    /** A deep copy, so changes to the copy never reach the source. */
    static JSONObject copy(JSONObject source) {
        try { return new JSONObject(source.toString()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The array stored under key, or a new empty one when there is none. */
    static JSONArray array(JSONObject source, String key) {
        JSONArray value = source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
}
