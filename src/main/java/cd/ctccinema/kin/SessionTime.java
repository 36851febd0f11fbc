/*
 * Reads a date and a time as local time in the Africa/Kinshasa zone, drops any seconds, and
 * returns epoch milliseconds, or -1 for any malformed or impossible value.
 */
package cd.ctccinema.kin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class SessionTime {
    static long parse(String date, String time) {
        if (date == null || time == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !time.matches("[0-9]{2}:[0-9]{2}(:[0-9]{2})?")) return -1L;
        String local = date + " " + time.substring(0, 5);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("Africa/Kinshasa"));
        try {
            Date parsed = format.parse(local);
            // Parsing is strict, and formatting the result back must give the same text, so
            // impossible values return -1.
            return parsed == null || !format.format(parsed).equals(local) ? -1L : parsed.getTime();
        } catch (Exception exception) { return -1L; }
    }

    /**
     * Grows a limit by 5 without passing total: current 8 and total 10 give 10.
     */
    static int nextLimit(int current, int total) { return Math.min(total, current + 5); }
}
