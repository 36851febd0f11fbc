/*
 * Sends every request to the CTC mobile REST API. The public helpers build JSON, URL-encoded or
 * multipart bodies and pass them to one private request method. That method checks the URL with
 * BookingRules.trustedUrl and tags the connection with an account epoch. It then sends the body,
 * reads a size-capped JSON reply and turns error statuses or success:false into Failure. The epoch
 * comes from REQUEST_EPOCH or the current AuthSessionStore generation. Open connections are kept
 * in CONNECTIONS so cancelEpoch can disconnect them when the account changes. proof loads a
 * user-chosen image or PDF, checking its size and type for multipart upload.
 */
package cd.ctccinema.kin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CtcApi {
    /**
     * get, post and account prepend this base; form and multipart take absolute URLs, which pass
     * the same origin check.
     */
    static final String API = BuildConfig.CTC_ORIGIN + "/wp-json/ctc-cinema/v1/mobile/";
    // Each request belongs to one account epoch; login and logout advance it
    // and disconnect the connections of the old epoch.
    static final ThreadLocal<Long> REQUEST_EPOCH = new ThreadLocal<>();
    /**
     * Holds only connections whose request is in progress; each entry is removed in the finally
     * block of request.
     */
    private static final ConcurrentHashMap<HttpURLConnection, Long> CONNECTIONS =
            new ConcurrentHashMap<>();
    /**
     * Three shared background threads; AuthSessionStore runs its revocation calls here.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(3);

    static void cancelEpoch(long epoch) {
        for (Map.Entry<HttpURLConnection, Long> entry : CONNECTIONS.entrySet()) {
            // Disconnecting makes a request blocked on another thread fail with an I/O error,
            // after which its finally block removes the entry.
            if (entry.getValue() == epoch) entry.getKey().disconnect();
        }
    }

    JSONObject get(String path) throws Exception {
        return request(API + path, "GET", null, null);
    }
    JSONObject post(String path, JSONObject body) throws Exception {
        return request(API + path, "POST", "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fields are joined in the JSONObject's key order, with names and values URL-encoded; for
     * example {"a":"x y"} becomes a=x+y.
     */
    JSONObject form(String absolutePath, JSONObject fields) throws Exception {
        StringBuilder body = new StringBuilder();
        Iterator<String> names = fields.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields.optString(name), "UTF-8"));
        }
        return request(absolutePath, "POST", "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject multipart(String absolutePath, JSONObject fields, String fileField, Proof proof) throws Exception {
        return multipartAuthorized(absolutePath, fields, fileField, proof, null);
    }
    JSONObject multipartAuthorized(String absolutePath, JSONObject fields, String fileField,
                                   Proof proof, String bearerToken) throws Exception {
        // A random boundary per request makes a collision with the file bytes very unlikely.
        String boundary = "CTC_" + UUID.randomUUID().toString().replace("-", "");
        // The whole body is buffered in memory so its exact length is known for fixed-length
        // streaming.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
            String name = names.next();
            append(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                    + "\"\r\n\r\n" + fields.optString(name) + "\r\n");
        }
        append(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"" + proof.name + "\"\r\nContent-Type: " + proof.mime + "\r\n\r\n");
        out.write(proof.bytes);
        // The closing delimiter ends with an extra "--", as multipart requires.
        append(out, "\r\n--" + boundary + "--\r\n");
        return request(absolutePath, "POST", "multipart/form-data; boundary=" + boundary,
                out.toByteArray(), bearerToken, null);
    }
    private void append(ByteArrayOutputStream out, String value) throws Exception {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null body sends no Content-Type and no payload, which suits GET or DELETE style
     * operations.
     */
    JSONObject account(String operation, String method, JSONObject body, String token) throws Exception {
        return request(API + "account/" + operation, method,
                body == null ? null : "application/json; charset=UTF-8",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), token, null);
    }
    /**
     * Sends no bearer token; the installation id goes in the X-CTC-Device header instead.
     */
    JSONObject accountPublic(String operation, JSONObject body, String installationId) throws Exception {
        return request(API + "account/" + operation, "POST",
                "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8),
                null, installationId);
    }

    private JSONObject request(String url, String method, String contentType, byte[] bytes) throws Exception {
        return request(url, method, contentType, bytes, null, null);
    }

    private JSONObject request(String url, String method, String contentType, byte[] bytes,
                               String bearerToken, String installationId) throws Exception {
        // A disallowed URL throws IllegalArgumentException here, before any socket is opened,
        // because openConnection does not connect yet.
        HttpURLConnection connection = (HttpURLConnection) new URL(BookingRules.trustedUrl(url)).openConnection();
        Long inheritedEpoch = REQUEST_EPOCH.get();
        // A worker can pin its requests to an epoch captured earlier by setting REQUEST_EPOCH;
        // otherwise the current generation applies, and require() fails at once if the pinned
        // epoch is stale.
        long requestEpoch = inheritedEpoch == null ? AuthSessionStore.generation() : inheritedEpoch;
        AuthSessionStore.require(requestEpoch);
        // Registered before any network I/O, so cancelEpoch can interrupt the connect, the upload
        // or the read.
        CONNECTIONS.put(connection, requestEpoch);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (bearerToken != null) {
                // A malformed token throws before any byte is sent, so it never reaches a header.
                if (!bearerToken.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Session invalide.");
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (installationId != null) {
                connection.setRequestProperty("X-CTC-Device", installationId);
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "CTC-Cinema-Android/4.0");
            connection.setRequestProperty("X-CTC-App-Platform", "android");
            connection.setRequestProperty("X-CTC-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
            connection.setRequestProperty("X-CTC-App-Version-Name", BuildConfig.VERSION_NAME);
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The declared length must match bytes.length exactly; it also disables chunked
                // encoding.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Redirects are not followed; the outcome is treated as unconfirmed.
            if (status >= 300 && status < 400) {
                throw new Failure("unexpected_redirect",
                        "Le serveur n’a pas confirmé le résultat. Utilisez la reprise du dossier avant un nouvel envoi.", status, false);
            }
            // For 4xx and 5xx the error stream may be null; the empty text then fails JSON parsing
            // and becomes invalid_response.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? ""
                    : new String(readLimited(stream, 2_097_152), StandardCharsets.UTF_8);
            JSONObject root;
            try { root = new JSONObject(text); } catch (Exception ex) {
                throw new Failure("invalid_response", "Réponse CTC indisponible. Vérifiez votre connexion et reprenez le dossier.", status, false);
            }
            // The code is taken from the top level, then from data, then defaults to server_error.
            // Only 4xx other than attempt_exists and attempt_conflict are definitive: a 422 is
            // definitive, a 409 attempt_conflict is not, and a 500 or a 200 with success:false is
            // not.
            if (status >= 400 || root.has("success") && !root.optBoolean("success")) {
                JSONObject data = root.optJSONObject("data");
                String code = root.optString("code", data == null ? "server_error" : data.optString("code", "server_error"));
                throw new Failure(
                        code,
                        root.optString("message", data == null ? "Le serveur CTC a refusé la demande." : data.optString("message", "Demande refusée.")),
                        status,
                        status >= 400 && status < 500
                                && !code.equals("attempt_exists")
                                && !code.equals("attempt_conflict"));
            }
            // Unwraps the data object of a success envelope; any other reply is returned whole.
            if (root.has("success") && root.optJSONObject("data") != null) {
                return root.getJSONObject("data");
            }
            return root;
        } finally {
            // Runs on success, failure and cancellation alike, so no connection stays registered.
            CONNECTIONS.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Closes the source in every case and throws as soon as the running total passes the limit, so
     * at most maximumBytes are buffered.
     */
    static byte[] readLimited(InputStream source, int maximumBytes) throws Exception {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length, total = 0;
            while ((length = input.read(buffer)) != -1) {
                total += length;
                if (total > maximumBytes) throw new IllegalArgumentException("Fichier ou réponse trop volumineux.");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    static Proof proof(Context context, Uri uri, int maximumBytes) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Choisissez une preuve dans vos fichiers.");
        }
        // The limit is clamped to between 1 byte and 20 MiB: 0 becomes 1 and 50 MiB becomes
        // 20971520.
        int limit = Math.min(Math.max(1, maximumBytes), 20 * 1024 * 1024);
        File privateImage = ProofCamera.localFile(context, uri);
        // A non-empty, app-private file from ProofCamera.localFile is read from disk; any other
        // content URI goes through the ContentResolver.
        boolean privateFile = privateImage != null && privateImage.isFile()
                && privateImage.length() > 0;
        boolean declaredTooLarge = false;
        // An app-private camera file is read directly, without provider metadata.
        if (!privateFile) {
            // A SecurityException while reading metadata means the URI grant
            // is gone; other metadata failures are ignored.
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
                            android.provider.OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Index 1 is SIZE in the projection order above. A missing size skips this
                    // early check, but readLimited still enforces the limit while reading.
                    if (!cursor.isNull(1) && cursor.getLong(1) > limit) {
                        declaredTooLarge = true;
                    }
                }
            } catch (SecurityException ex) {
                throw new IllegalArgumentException("L’accès à ce fichier a expiré. Choisissez à nouveau la preuve.");
            } catch (Exception ignored) {
            }
            if (declaredTooLarge) throw new IllegalArgumentException("La preuve dépasse la taille autorisée.");
        } else if (privateImage != null) {
            if (privateImage.length() > limit) {
                throw new IllegalArgumentException("La preuve dépasse la taille autorisée.");
            }
        }
        InputStream input = null;
        if (privateFile) {
            input = new FileInputStream(privateImage);
        } else {
            // Open failures are swallowed here and reported by the null check that follows.
            try { input = context.getContentResolver().openInputStream(uri); } catch (Exception ignored) {}
        }
        if (input == null) {
            // Gives a distinct message when the lost file was the camera capture.
            if (privateImage != null) {
                throw new IllegalArgumentException("La photo capturée n’est plus accessible.");
            }
            throw new IllegalArgumentException("La preuve n’est plus accessible. Choisissez-la à nouveau.");
        }
        byte[] bytes = readLimited(input, limit);
        if (bytes.length == 0) {
            throw new IllegalArgumentException("La preuve est vide.");
        }
        String mime, extension;
        // The type comes from the leading file signature, not from the file name or the provider's
        // MIME type, so a renamed file is classified by its contents.
        if (bytes.length >= 3 && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8 && (bytes[2] & 0xff) == 0xff) {
            mime = "image/jpeg"; extension = "jpg";
        } else if (bytes.length >= 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            mime = "image/png"; extension = "png";
        } else if (bytes.length >= 12 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) {
            mime = "image/webp"; extension = "webp";
        } else if (bytes.length >= 5 && new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
            mime = "application/pdf"; extension = "pdf";
        } else {
            throw new IllegalArgumentException("Utilisez une capture JPG, PNG, WEBP ou un PDF.");
        }
        // The upload name is fixed, with only the detected extension varying; the provider's
        // display name is never sent.
        return new Proof("preuve-ctc." + extension, mime, bytes);
    }

    static final class Proof {
        final String name, mime;
        final byte[] bytes;
        Proof(String name, String mime, byte[] bytes) { this.name = name; this.mime = mime; this.bytes = bytes; }
    }

    /**
     * Every request and proof error surfaces as this exception, carrying the server or local code
     * and a user-facing message.
     */
    static final class Failure extends Exception {
        final String code;
        // HTTP status of the response.
        final int http;
        // False when the outcome is uncertain and the server may have applied
        // the request.
        final boolean definitive;
        Failure(String code, String message, int http, boolean definitive) {
            super(message); this.code = code; this.http = http; this.definitive = definitive;
        }
    }
}
