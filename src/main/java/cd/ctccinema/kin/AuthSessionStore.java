/*
 * Keeps the signed-in account's session, a per-install device id and a queue of refresh tokens
 * awaiting revocation in a SecureStore, guarding all of them with the shared static LOCK. A static
 * generation counter marks the current account epoch. Callers read generation() before starting
 * work and pass it back later, so require() rejects any write made after the account has changed.
 * Login and clear store or erase the session, cancel the old epoch's connections through
 * CtcApi.cancelEpoch, bump the counter and delete account files. Weakly held listeners then run on
 * the main thread; rotate and updateCustomer replace session data without changing the epoch.
 */
package cd.ctccinema.kin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthSessionStore {
    /**
     * Static rather than per instance, so every AuthSessionStore instance, and the revocation
     * task, serialise their store reads and writes on the same monitor.
     */
    static final Object LOCK = new Object();
    /**
     * Weak references let a registered listener be collected without an explicit unlisten; cleared
     * entries are pruned by changed() and unlisten().
     */
    private static final List<WeakReference<Runnable>> listeners = new ArrayList<>();
    /**
     * Volatile so generation() and require() can read it without LOCK; it is only incremented
     * while both LOCK and SecureStore.class are held.
     */
    private static volatile long generation;
    private final Context context;
    private final SecureStore vault;

    AuthSessionStore(Context context) {
        // Keeps the application context, so a store created from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext();
        vault = new SecureStore(this.context, "auth-session", -1L);
    }

    static long generation() {
        return generation;
    }
    /**
     * Throws a definitive 401 Failure with code identity_changed when the caller's captured epoch
     * is no longer current, for example when a logout happened while a screen was still loading.
     */
    static void require(long expected) throws CtcApi.Failure {
        if (expected != generation) {
            throw new CtcApi.Failure("identity_changed",
                    "Le compte a changé. Reprenez depuis l’accueil.", 401, true);
        }
    }

    JSONObject session() throws Exception {
        synchronized (LOCK) {
            return vault.get("session");
        }
    }
    /**
     * Never returns null: a session without a customer object, or any exception while reading the
     * session, yields an empty object.
     */
    JSONObject customer() {
        try {
            JSONObject session = session();
            JSONObject customer = session.optJSONObject("customer");
            return customer == null ? new JSONObject() : customer;
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    // Identity is the backend customer id only; name, phone or email never
    // identify a session.
    String customerId() {
        String id = customer().optString("id");
        // Accepts one to nineteen digits with no leading zero; for example "042" or "abc" gives
        // "", which makes signedIn() false.
        return id.matches("[1-9][0-9]{0,18}") ? id : "";
    }
    boolean signedIn() {
        return !customerId().isEmpty();
    }

    /**
     * The id is created lazily on first use and then persisted; holding LOCK makes two concurrent
     * first calls return the same UUID.
     */
    String deviceId() throws Exception {
        synchronized (LOCK) {
            String device = vault.get("device").optString("id");
            if (device.isEmpty()) {
                device = UUID.randomUUID().toString();
                vault.set("device", J.object("id", device));
            }
            return device;
        }
    }

    /**
     * Checks the epoch and validates the response before anything is written, so a rejected
     * response leaves the old session untouched. Connections are cancelled under the old value
     * before it is incremented, so in-flight requests of the previous account are cut off and
     * their later require() calls fail.
     */
    void login(JSONObject response, long expectedGeneration) throws Exception {
        synchronized (LOCK) {
            require(expectedGeneration);
            validate(response);
            synchronized (SecureStore.class) {
            vault.set("session", withExpiry(response));
            CtcApi.cancelEpoch(generation);
            generation++;
            purgeAccountFiles();
            }
        }
        // Listeners are notified only after both locks are released.
        changed();
    }
    /**
     * Refreshes tokens for the same customer, so the epoch is kept; a response for a different
     * customer id throws before anything is stored.
     */
    void rotate(JSONObject response, long expectedGeneration, String expectedCustomerId) throws Exception {
        synchronized (LOCK) {
            require(expectedGeneration);
            validate(response);
            String rotatedCustomerId = response.getJSONObject("customer").getString("id");
            if (!rotatedCustomerId.equals(expectedCustomerId)) {
                throw new IllegalStateException("Identité de session incohérente.");
            }
            vault.set("session", withExpiry(response));
        }
    }
    void updateCustomer(JSONObject customer, long expectedGeneration) throws Exception {
        synchronized (LOCK) {
            require(expectedGeneration);
            JSONObject session = session();
            // The new customer must carry the stored id; an object without an id gives "" and
            // fails against a signed-in id.
            if (!customer.optString("id").equals(customerId())) {
                throw new IllegalStateException("Identité incorrecte");
            }
            J.put(session, "customer", customer);
            vault.set("session", session);
        }
    }

    private JSONObject withExpiry(JSONObject response) {
        JSONObject session = J.copy(response);
        // Subtracts a 30-second margin and never goes below zero: expires_in 900, which is also
        // the default when absent, stores now + 870000 ms, while expires_in 10 stores the current
        // time.
        int expiresIn = Math.max(0, response.optInt("expires_in", 900) - 30);
        J.put(session, "expires_at_ms", System.currentTimeMillis() + expiresIn * 1000L);
        return session;
    }
    private void validate(JSONObject response) throws Exception {
        // Both tokens must be 64 lowercase hex characters and the email must be verified; a
        // response without a customer object throws a JSONException instead.
        if (!response.optString("access_token").matches("[a-f0-9]{64}")
                || !response.optString("refresh_token").matches("[a-f0-9]{64}")
                || !response.getJSONObject("customer").optString("id").matches("[1-9][0-9]{0,18}")
                || !response.getJSONObject("customer").optBoolean("email_verified")) {
            throw new IllegalStateException("Réponse de connexion invalide.");
        }
    }
    void clear(long expectedGeneration) throws Exception {
        synchronized (LOCK) {
            require(expectedGeneration);
            String refresh = session().optString("refresh_token");
            if (!refresh.isEmpty()) {
                // Queue the refresh token for server-side revocation, newest
                // first, keeping at most 20 pending tokens.
                JSONArray previous = J.array(vault.get("revocations"), "tokens");
                JSONArray tokens = new JSONArray();
                tokens.put(refresh);
                // Worked example: with 20 queued tokens, the new one plus the 19 newest old ones
                // are kept and the oldest is dropped.
                for (int i = 0; i < previous.length() && tokens.length() < 20; i++) {
                    tokens.put(previous.optString(i));
                }
                vault.set("revocations", J.object("tokens", tokens));
            }
            synchronized (SecureStore.class) {
                vault.set("session", null);
                CtcApi.cancelEpoch(generation);
                generation++;
                purgeAccountFiles();
            }
        }
        changed();
        // Revocation runs after the local sign-out, so a network failure cannot keep the user
        // signed in.
        flushRevocations();
    }
    /**
     * Runs on the shared IO pool. The token list is read under LOCK, but each logout call is made
     * outside it. After each successful call the stored list is read again and only that token is
     * removed, so tokens queued in the meantime survive. Any exception ends the pass and leaves
     * the remaining tokens for the next flush.
     */
    void flushRevocations() {
        CtcApi.IO.execute(() -> {
            try {
                JSONArray tokens;
                synchronized (LOCK) {
                    tokens = J.array(vault.get("revocations"), "tokens");
                }
                for (int i = 0; i < tokens.length(); i++) {
                    String token = tokens.optString(i);
                    new CtcApi().post("account/auth/logout", J.object("refresh_token", token));
                    synchronized (LOCK) {
                        JSONArray current = J.array(vault.get("revocations"), "tokens");
                        JSONArray remaining = new JSONArray();
                        for (int j = 0; j < current.length(); j++) {
                            if (!current.optString(j).equals(token)) {
                                remaining.put(current.optString(j));
                            }
                        }
                        vault.set("revocations", J.object("tokens", remaining));
                    }
                }
            } catch (Exception ignored) {}
        });
    }
    private void purgeAccountFiles() {
        // listFiles returns null when the directory cannot be listed, and then nothing is purged.
        File[] files = context.getNoBackupFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The cheap prefix test runs before the regex. A name such as ctc-account-12.enc.bak
            // is reduced to ctc-account-12.enc before being wrapped.
            if (file.getName().startsWith("ctc-account-")
                    && file.getName().matches("ctc-account-[1-9][0-9]*\\.enc(?:\\.bak|\\.new)?")) {
                // Resolve the primary name; this deletes .enc, .bak and .new.
                new AtomicFile(new File(file.getParentFile(), file.getName().replaceFirst("\\.(bak|new)$", "")))
                        .delete();
            }
        }
    }

    static void listen(Runnable listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }
    static void unlisten(Runnable listener) {
        synchronized (listeners) {
            // Also prunes references whose listener has already been collected.
            listeners.removeIf(reference -> reference.get() == null || reference.get() == listener);
        }
    }
    private static void changed() {
        // Live listeners are snapshotted under the list lock and run outside it, so a listener may
        // call listen or unlisten without altering the loop.
        List<Runnable> copy = new ArrayList<Runnable>();
        synchronized (listeners) {
            Iterator<WeakReference<Runnable>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Runnable listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    copy.add(listener);
                }
            }
        }
        // Posted to the main looper whatever thread called login or clear.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable listener : copy) {
                listener.run();
            }
        });
    }
}
