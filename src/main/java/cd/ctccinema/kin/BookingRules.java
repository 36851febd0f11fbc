package cd.ctccinema.kin;

import java.math.BigDecimal;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;

final class BookingRules {
    static final String ORIGIN = "https://cinema.example";

    // Seat count for a ticket mix (the second kind takes two seats), or -1
    // when a count is negative or over the cap.
    static int seats(int adults, int students, int children) {
        if (adults < 0 || students < 0 || children < 0) {
            return -1;
        }
        if (adults > 45 || students > 22 || children > 45) {
            return -1;
        }
        int total = adults + students * 2 + children;
        return total <= 45 ? total : -1;
    }
    /**
     * Amounts count as equal when they differ by less than half a cent; "10.00" and "10.004"
     * match, "10.00" and "10.005" do not. Unparseable or null input gives false.
     */
    static boolean sameMoney(String local, String server) {
        try {
            BigDecimal delta = new BigDecimal(local).subtract(new BigDecimal(server)).abs();
            return delta.compareTo(new BigDecimal("0.005")) < 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Accepts only same-origin HTTPS URLs without user info, custom port or
    // fragment.
    static String trustedUrl(String value) {
        try {
            URI url = new URI(value);
            URI origin = new URI(ORIGIN);
            if (!"https".equalsIgnoreCase(url.getScheme())
                    || !origin.getHost().equalsIgnoreCase(url.getHost())
                    || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)
                    || url.getFragment() != null) {
                throw new IllegalArgumentException();
            }
            // Every rejection, including a parse failure, surfaces as the same
            // IllegalArgumentException message.
            return url.toASCIIString();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Adresse du serveur CTC non autorisée.");
        }
    }

    // Server time followed by 32 random bytes in hex.
    static String requestToken(long serverNow) {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        StringBuilder value = new StringBuilder().append(serverNow).append('.');
        for (byte part : secret) {
            // Masking with 0xff keeps negative bytes as two hex digits, so the suffix is always 64
            // characters.
            value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return value.toString();
    }
    // Ignores spaces, parentheses and dashes; allows one leading '+'.
    static boolean validPhone(String value) {
        // "+243 (81) 234-5678" reduces to "+243812345678", 12 digits, and passes.
        return value != null && value.replaceAll("[\\s()\\-]", "").matches("\\+?[0-9]{9,15}");
    }
}
