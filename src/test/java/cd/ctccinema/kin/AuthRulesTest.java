/*
 * Tests AuthSessionStore, AccountApi and AccountRepository directly, without going through
 * screens. Sessions are built in the server's JSON shape with HEX as the token. vault() opens the
 * same "auth-session" SecureStore the store uses, so a test can plant a revocation queue or
 * replace stored tokens to cause refreshes and refusals. The listener and generation checks use
 * the store's static methods.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules accounts rest on: generations, session checks, revocations, refresh and paging. */
public class AuthRulesTest extends AppCase {
    /**
     * A 64-character lowercase hex string, the token shape login accepts; shorter or uppercase
     * variants are refused in the tests below.
     */
    private static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static SecureStore vault() { return new SecureStore(app(), "auth-session", -1); }

    /**
     * Builds a login response with a 900-second access-token lifetime and the given customer.
     */
    private static JSONObject session(String access, String refresh, JSONObject customer) {
        return J.object("access_token", access, "refresh_token", refresh, "expires_in", 900, "customer", customer);
    }

    @Test public void everyLoginAndLogoutStartsANewGenerationAndTellsTheListeners() throws Exception {
        AuthSessionStore store = new AuthSessionStore(app());
        AtomicInteger told = new AtomicInteger();
        Runnable listener = told::incrementAndGet;
        AuthSessionStore.listen(listener);
        long before = AuthSessionStore.generation();
        // The generation read before login still matches, so login is accepted, moves the
        // generation forward by one and notifies the listener once.
        store.login(session(HEX, HEX, J.object("id", "42", "email_verified", true)), before);
        settle();
        assertEquals(before + 1, AuthSessionStore.generation());
        assertEquals(1, told.get());
        assertEquals("42", store.customerId());
        // A caller holding the previous generation is turned away with "identity_changed".
        CtcApi.Failure stale = assertThrows(CtcApi.Failure.class, () -> AuthSessionStore.require(before));
        assertEquals("identity_changed", stale.code);
        // A login that carries the stale generation is refused, even though its session is well
        // formed.
        assertThrows(CtcApi.Failure.class, () -> store.login(session(HEX, HEX, J.object("id", "43", "email_verified", true)), before));
        store.clear(AuthSessionStore.generation());
        settle();
        assertEquals(before + 2, AuthSessionStore.generation());
        assertEquals(2, told.get());
        assertFalse(store.signedIn());
        AuthSessionStore.unlisten(listener);
    }

    @Test public void onlyWellFormedVerifiedSessionsAreAccepted() throws Exception {
        AuthSessionStore store = new AuthSessionStore(app());
        // Each response differs from an accepted one in a single field: a short access token, an
        // uppercase refresh token, an id with a leading zero, or an unverified email.
        JSONObject[] refused = {
            session("ABC", HEX, J.object("id", "42", "email_verified", true)),
            session(HEX, HEX.toUpperCase(), J.object("id", "42", "email_verified", true)),
            session(HEX, HEX, J.object("id", "042", "email_verified", true)),
            session(HEX, HEX, J.object("id", "42", "email_verified", false))};
        long generation = AuthSessionStore.generation();
        for (JSONObject response : refused) assertThrows(IllegalStateException.class, () -> store.login(response, generation));
        // Failed logins leave the generation unchanged.
        assertEquals(generation, AuthSessionStore.generation());
        assertFalse(store.signedIn());
    }

    @Test public void revocationsQueueTwentyNewestFirstAndAreFlushedToTheServer() throws Exception {
        JSONArray old = new JSONArray();
        // Fills the queue with 20 distinct tokens; "%064x" pads each number to 64 hex digits, so
        // 18 becomes 62 zeros followed by "12".
        for (int i = 0; i < 20; i++) old.put(String.format("%064x", i));
        vault().set("revocations", J.object("tokens", old));
        AuthSessionStore store = new AuthSessionStore(app());
        // The refresh token's leading "f" tells it apart from HEX and from the planted tokens.
        store.login(session(HEX, "f" + HEX.substring(1), J.object("id", "42", "email_verified", true)), AuthSessionStore.generation());
        // Holding the store's lock keeps the flush waiting while the queue is read.
        synchronized (AuthSessionStore.LOCK) {
            store.clear(AuthSessionStore.generation());
            JSONArray queued = J.array(vault().get("revocations"), "tokens");
            assertEquals(20, queued.length());
            assertEquals("f" + HEX.substring(1), queued.getString(0));
            // The new token goes to the front, the old tokens 0 to 18 follow it, and old token 19
            // is dropped, keeping the queue at 20.
            assertEquals(String.format("%064x", 18), queued.getString(19));
        }
        // Once the lock is released, the flush sends the queue and empties it.
        host.Host.idleUntil(() -> { try { return J.array(vault().get("revocations"), "tokens").length() == 0; } catch (Exception e) { return false; } }, 20_000);
    }

    @Test public void anExpiredOrRefusedAccessTokenIsRefreshedOnceThenTheSessionEnds() throws Exception {
        signIn("rafraichi@example.com");
        AuthSessionStore store = new AuthSessionStore(app());
        JSONObject current = store.session();
        String refresh = current.getString("refresh_token");
        // Replaces the stored access token with one the server does not know, which makes the next
        // call fail and triggers a refresh.
        vault().set("session", current.put("access_token", HEX));
        assertEquals("rafraichi@example.com", new AccountApi(app()).get("me").getJSONObject("customer").getString("email"));
        // After the refresh, both the access token and the refresh token have been replaced.
        assertNotEquals(HEX, store.session().getString("access_token"));
        assertNotEquals(refresh, store.session().getString("refresh_token"));

        // With both tokens unknown to the server, the refresh fails as well; the call ends with
        // 401 and the session is cleared.
        vault().set("session", store.session().put("access_token", HEX).put("refresh_token", HEX));
        CtcApi.Failure ended = assertThrows(CtcApi.Failure.class, () -> new AccountApi(app()).get("me"));
        assertEquals(401, ended.http);
        assertFalse(store.signedIn());
    }

    @Test public void historyCursorsAreDigitsAndUnknownScopesMeanAll() throws Exception {
        signIn("awa@example.com");
        AccountRepository history = new AccountRepository(app());
        // A cursor containing anything but digits is rejected before any request is made.
        assertEquals("Page invalide", assertThrows(IllegalArgumentException.class, () -> history.page("all", "12&scope=x")).getMessage());
        // The unknown scope "everything" is treated as "all", and an empty cursor asks for the
        // first page.
        JSONObject first = history.page("everything", "");
        assertEquals(20, first.getJSONArray("items").length());
        assertTrue(first.getBoolean("has_more"));
        // Following the cursor returns the remaining 5 of the 25 reservations.
        assertEquals(5, history.page("all", first.getString("next_cursor")).getJSONArray("items").length());
    }
}
