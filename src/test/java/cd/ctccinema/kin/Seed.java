/*
 * Holds the per-reservation values from the server seed data that the tests pass to the app or
 * compare against.
 */
package cd.ctccinema.kin;

/** Values of stubs/server/seed.json that the tests use. */
final class Seed {
    /**
     * Each key is paired with its reservation id in guestTicket; TicketTest opens 5002 with
     * KEY_5001 to get a refusal.
     */
    static final String KEY_5001 = "c92f66d208e65a99b29cdad61c3fdda5", KEY_5002 = "65804a0bccfea8adc71fea88cfadea84", KEY_5003 = "ef7f73912a77ee7636210a4907ab8b5c", KEY_5004 = "b16e0886b5f6674e2d46b587546c2e66", KEY_5005 = "3405f2c8d7c86c7a5ab52801c8e661d1";
    static final String LINK_5001 = "c7ce63dc81bd75cbb0d5997eea56ee39", LINK_5002 = "fd5690a944dd2f39264517764d7aef93", LINK_5004 = "96f349b667238722dbec4613f41e21a6";
    /**
     * The exact text TicketTest expects to decode from the QR code of ticket 5001.
     */
    static final String QR_5001 = "CTCQR1.CTC-5001.ad3a002ca0c8";
}
