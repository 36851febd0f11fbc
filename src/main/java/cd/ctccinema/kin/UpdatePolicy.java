/*
 * Decides from a release JSON object whether the installed version code is outdated, whether that
 * update must be forced, and which message to show.
 */
package cd.ctccinema.kin;

import org.json.JSONObject;

final class UpdatePolicy {
    private UpdatePolicy() {}

    static boolean hasUpdate(int local, JSONObject release) {
        // A missing version_code counts as 0, so a null or incomplete release never reports an
        // update when local is zero or more.
        return release != null && release.optInt("version_code", 0) > local;
    }

    static boolean forced(int local, JSONObject release) {
        if (!hasUpdate(local, release)) return false;
        // Forced when update_mode is "forced" or local is below a positive minimum; e.g. local 5,
        // version_code 7, minimum 6 gives forced.
        int minimum = release.optInt("minimum_supported_version_code", 0);
        return "forced".equals(release.optString("update_mode", "soft"))
            || (minimum > 0 && local < minimum);
    }

    static String message(JSONObject release) {
        // A blank or missing update_message, or a null release, falls back to the built-in text.
        String m = release == null ? "" : release.optString("update_message", "").trim();
        return m.isEmpty()
            ? "Pour mieux effectuer vos prochaines réservations et éviter certaines limitations, veuillez mettre à jour l’application CTC CINÉMA KIN RDC."
            : m;
    }
}
