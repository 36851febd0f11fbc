/*
 * Keeps one JSON object per scope in an encrypted file in no-backup storage, under an AES-GCM key
 * in the Android Keystore. All scopes share that one key alias. Each public operation locks on the
 * class, decrypts the whole file, changes the object and rewrites the whole file through
 * AtomicFile. A store made with a generation of 0 or more calls AuthSessionStore.require before
 * reading and several times while writing, so a changed session aborts the operation. Tickets are
 * kept newest first, capped at 100 and stored without their QR payload or receipt URL.
 */
package cd.ctccinema.kin;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureStore {
    private static final String ALIAS = "ctc_native_customer_v4";
    private final AtomicFile file;
    /**
     * The one-argument constructor passes -1, which turns all guard checks off for the guest
     * store.
     */
    private final long ownerGeneration;

    SecureStore(Context context) {
        this(context, "guest", -1L);
    }

    SecureStore(Context context, String scope, long generation) {
        // Allows only guest, auth-session or account- followed by 1 to 19 digits with no leading
        // zero, so account-0 is rejected. "account-42" maps to the file ctc-account-42.enc.
        if (!scope.matches("guest|auth-session|account-[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Compartiment invalide");
        ownerGeneration = generation;
        String name = scope.equals("guest") ? "customer-v4.enc" : "ctc-" + scope + ".enc";
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
    }

    /**
     * Throws whatever AuthSessionStore.require throws, which aborts the read, write or delete
     * before it touches the file.
     */
    private void guard() throws Exception { if (ownerGeneration >= 0) AuthSessionStore.require(ownerGeneration); }

    void clearAll() throws Exception {
        synchronized (SecureStore.class) {
            guard();
            file.delete();
        }
    }

    /**
     * Creates the AES-GCM key on first use, with no padding, and reuses it afterwards for every
     * scope.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private JSONObject read() throws Exception {
        guard();
        // A missing file reads as an empty object, so the first set starts from nothing.
        if (!file.getBaseFile().exists()) return new JSONObject();
        byte[] stored = file.readFully();
        // Byte 0 must be format 1. At least 31 bytes are needed: 2 header bytes, a 12-byte IV, at
        // least one byte of ciphertext and the 16-byte tag.
        if (stored.length < 30 || stored[0] != 1) throw new IllegalStateException("Fichier sécurisé illisible");
        int ivLength = stored[1] & 0xff;
        if (ivLength != 12 || stored.length <= ivLength + 18) throw new IllegalStateException("Fichier sécurisé incomplet");
        byte[] iv = new byte[ivLength]; System.arraycopy(stored, 2, iv, 0, ivLength);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag; altered bytes or a different key make doFinal throw, and the exception
        // reaches the caller.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        String json = new String(cipher.doFinal(stored, 2 + ivLength, stored.length - 2 - ivLength), StandardCharsets.UTF_8);
        return new JSONObject(json);
    }

    private void write(JSONObject data) throws Exception {
        guard();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher makes a fresh one, which is read back after encryption and
        // stored in the header.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // Layout: format version, IV length, IV, ciphertext with tag.
        byte[] stored = ByteBuffer.allocate(2 + iv.length + encrypted.length).put((byte) 1).put((byte) iv.length).put(iv).put(encrypted).array();
        FileOutputStream output = null;
        try {
            // Checks the session again before opening the file and before committing. On any
            // failure, failWrite drops the partial write and the previous file stays in place.
            guard();
            output = file.startWrite(); output.write(stored); guard(); file.finishWrite(output);
        } catch (Exception exception) { if (output != null) file.failWrite(output); throw exception; }
    }

    /**
     * An absent key, or a value that is not an object, gives an empty object.
     */
    JSONObject get(String key) throws Exception {
        synchronized (SecureStore.class) {
            JSONObject value = read().optJSONObject(key);
            return value == null ? new JSONObject() : J.copy(value);
        }
    }

    void set(String key, JSONObject value) throws Exception {
        synchronized (SecureStore.class) {
            JSONObject data = read();
            // A null value deletes the key instead of storing null.
            if (value == null) data.remove(key);
            else J.put(data, key, value);
            write(data);
        }
    }

    JSONArray tickets() throws Exception {
        synchronized (SecureStore.class) {
            return J.array(read(), "tickets");
        }
    }

    /**
     * Locks only inside tickets(); returns the first matching entry, or an empty object. A ticket
     * without reservation_id compares as 0.
     */
    JSONObject ticket(int reservationId) throws Exception {
        JSONArray tickets = tickets();
        for (int index = 0; index < tickets.length(); index++) {
            JSONObject ticket = tickets.optJSONObject(index);
            if (ticket != null && ticket.optInt("reservation_id") == reservationId) return ticket;
        }
        return new JSONObject();
    }

    /**
     * The new ticket goes first, and older entries with the same reservation_id are dropped.
     * Adding one to 100 others keeps the new one plus the first 99.
     */
    void saveTicket(JSONObject ticket) throws Exception {
        synchronized (SecureStore.class) {
            JSONObject data = read();
            JSONObject safe = J.copy(ticket);
            safe.remove("qr_payload"); safe.remove("receipt_url"); J.put(safe, "qr_enabled", false);
            JSONArray current = J.array(data, "tickets");
            JSONArray next = new JSONArray();
            next.put(safe);
            for (int index = 0; index < current.length() && next.length() < 100; index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && item.optInt("reservation_id") != ticket.optInt("reservation_id")) next.put(item);
            }
            J.put(data, "tickets", next);
            write(data);
        }
    }

    /**
     * Rewrites the file even when no ticket matched.
     */
    void removeTicket(int reservationId) throws Exception {
        synchronized (SecureStore.class) {
            JSONObject data = read();
            JSONArray next = new JSONArray(); JSONArray current = J.array(data, "tickets");
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && item.optInt("reservation_id") != reservationId) next.put(item);
            }
            J.put(data, "tickets", next);
            write(data);
        }
    }
}
