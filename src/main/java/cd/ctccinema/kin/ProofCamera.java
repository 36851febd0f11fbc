/*
 * Manages the proof images and PDFs kept by the app: camera targets created by prepare(), private
 * copies made by persist(), and the FileProvider content URIs that point at them.
 * recoverCaptured() turns whatever a camera returned into such a private copy, trying the pending
 * URI, then the returned data URI, then a thumbnail bitmap. localFile() maps an own URI back to a
 * file only after strict root and name checks, and revoke() and deletePending() rely on it to
 * release grants and remove files. prepare() and persist() each prune proof files older than
 * fourteen days first.
 */
package cd.ctccinema.kin;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ProofCamera {
    /**
     * Fourteen days: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms.
     */
    private static final long MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * First URI path segments that localFile() accepts, each selecting the internal or the
     * external proof directory.
     */
    private static final String INTERNAL_ROOT = "ctc_proof_photos";
    private static final String EXTERNAL_CAMERA_ROOT = "ctc_proof_camera_external";
    /**
     * Sub-directory name used under both the files directory and the external pictures directory.
     */
    private static final String DIR = "ctc_proofs";
    private ProofCamera() {}

    /**
     * Result of prepare(): the content URI handed to the camera, the capture intent and the
     * backing file.
     */
    static final class Shot {
        final Uri uri; final Intent intent; final File file;
        Shot(Uri uri, Intent intent, File file) { this.uri = uri; this.intent = intent; this.file = file; }
    }

    // Creates the directory when missing and returns its canonical form.
    private static File ensure(File dir) throws Exception {
        if (dir == null) throw new IllegalStateException("Stockage temporaire des preuves indisponible.");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Stockage temporaire des preuves indisponible.");
        // The canonical form lets localFile() compare directories by equality.
        return dir.getCanonicalFile();
    }

    private static File internalDirectory(Context context) throws Exception {
        return ensure(new File(context.getFilesDir(), DIR));
    }

    private static File externalCameraDirectory(Context context) throws Exception {
        // getExternalFilesDir returns null when shared storage is unavailable, and that null is
        // passed on instead of throwing.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return base == null ? null : ensure(new File(base, DIR));
    }

    private static File captureDirectory(Context context) throws Exception {
        File external = null;
        // Any failure of the external directory falls back to internal storage.
        try { external = externalCameraDirectory(context); } catch (Exception ignored) {}
        return external != null ? external : internalDirectory(context);
    }

    static Shot prepare(Context context) throws Exception {
        cleanupOld(context);
        File dir = captureDirectory(context);
        File out = new File(dir, "preuve-" + UUID.randomUUID() + ".jpg");
        // createNewFile fails if the random name already exists, so a target is never reused.
        if (!out.createNewFile()) throw new IllegalStateException("Impossible de préparer la photo.");
        Uri uri = ownUri(context, out);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app, the empty file is deleted before failing.
        if (capture.resolveActivity(context.getPackageManager()) == null) {
            out.delete(); throw new IllegalStateException("Aucune application caméra disponible.");
        }
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The URI goes both in EXTRA_OUTPUT and in ClipData with grant flags, and is also granted
        // explicitly to every package that can handle the intent; revoke() withdraws these grants
        // afterwards.
        capture.setClipData(ClipData.newUri(context.getContentResolver(), "Preuve CTC", uri));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(capture, 0);
        for (ResolveInfo info : handlers) {
            if (info != null && info.activityInfo != null) {
                context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return new Shot(uri, capture, out);
    }

    // Copies the proof into app-private storage and returns its own content URI.
    static Uri persist(Context context, CtcApi.Proof proof) throws Exception {
        cleanupOld(context);
        String extension = "bin";
        // The extension is the text after the last dot, lower-cased, so recu.PDF gives pdf; a name
        // without a dot or ending in a dot keeps bin and is rejected, as is jpeg.
        int dot = proof.name.lastIndexOf('.');
        if (dot >= 0 && dot < proof.name.length() - 1) {
            extension = proof.name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        if (!extension.matches("jpg|png|webp|pdf")) throw new IllegalArgumentException("Format de preuve non pris en charge.");
        File out = new File(internalDirectory(context), "preuve-" + UUID.randomUUID() + "." + extension);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(proof.bytes);
            stream.flush();
        }
        // A short or missing file is deleted rather than returned.
        if (!out.isFile() || out.length() != proof.bytes.length) {
            out.delete(); throw new IllegalStateException("La preuve n’a pas pu être sécurisée sur le téléphone.");
        }
        return ownUri(context, out);
    }

    static Uri recoverCaptured(Context context, Uri pending, Intent result, int maxBytes) throws Exception {
        Exception failure = null;
        // Sources are tried in order and the first one that persists wins; only the first failure
        // is remembered for the final message.
        if (pending != null) {
            try { return persist(context, CtcApi.proof(context, pending, maxBytes)); }
            catch (Exception exc) { failure = exc; }
        }
        if (result != null && result.getData() != null) {
            Uri data = result.getData();
            try { return persist(context, CtcApi.proof(context, data, maxBytes)); }
            catch (Exception exc) { if (failure == null) failure = exc; }
        }
        if (result != null && result.getExtras() != null) {
            Object value = result.getExtras().get("data");
            if (value instanceof Bitmap) {
                java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
                // A bitmap found in the data extra is re-encoded as JPEG at quality 94.
                if (((Bitmap) value).compress(Bitmap.CompressFormat.JPEG, 94, jpeg)) {
                    byte[] bytes = jpeg.toByteArray();
                    // Clamps maxBytes to the range 1..20,971,520 bytes: 0 gives 1, 6,291,456 stays
                    // as it is, and 30,000,000 gives 20,971,520; an empty encoding falls through
                    // to the error below.
                    int limit = Math.min(Math.max(1, maxBytes), 20971520);
                    if (bytes.length > 0 && bytes.length <= limit) {
                        return persist(context, new CtcApi.Proof("preuve-camera.jpg", "image/jpeg", bytes));
                    }
                    if (bytes.length > limit) throw new IllegalArgumentException("La photo dépasse la taille autorisée.");
                }
            }
        }
        // A blank or missing failure message is replaced by a default, and advice to retake the
        // photo or pick it from the gallery is appended.
        String detail = failure == null ? "" : failure.getMessage();
        if (detail == null || detail.trim().isEmpty()) detail = "La caméra n’a pas remis de fichier exploitable.";
        throw new IllegalArgumentException(detail + " Reprenez la photo ou choisissez-la dans la galerie.");
    }

    static boolean isOwn(Context context, Uri uri) {
        return localFile(context, uri) != null;
    }

    static Uri ownUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "cd.ctccinema.kin.updates", file);
    }

    // Paths are allow-listed by root and by a generated proof-shaped file name
    // with a .jpg/.png/.webp/.pdf extension.
    static File localFile(Context context, Uri uri) {
        // Only content URIs carrying this app's provider authority are considered.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !"cd.ctccinema.kin.updates".equals(uri.getAuthority())) return null;
        try {
            List<String> segments = uri.getPathSegments();
            if (segments == null || segments.size() < 2) return null;
            String root = segments.get(0), name = segments.get(segments.size() - 1);
            // The name must match what prepare() and persist() generate: preuve- plus a
            // 36-character UUID and an allowed extension, e.g.
            // preuve-123e4567-e89b-12d3-a456-426614174000.jpg.
            if (name == null || !name.matches("preuve-[0-9a-fA-F-]{36}\\.(jpg|png|webp|pdf)")) return null;
            File base;
            if (INTERNAL_ROOT.equals(root)) base = internalDirectory(context);
            else if (EXTERNAL_CAMERA_ROOT.equals(root)) base = externalCameraDirectory(context);
            else return null;
            // The external root resolves to null when external storage is missing.
            if (base == null) return null;
            File file = new File(base, name).getCanonicalFile();
            // A crafted name must not be able to climb out of the proof directory.
            return base.equals(file.getParentFile()) ? file : null;
        } catch (Exception ignored) { return null; }
    }

    static void revoke(Context context, Uri uri) {
        if (uri == null) return;
        // Errors, such as revoking a URI that was never granted, are ignored.
        try { context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) {}
    }

    static void deletePending(Context context, String uriText) {
        if (uriText == null || uriText.isEmpty()) return;
        // Only files that localFile() accepts are deleted, so empty strings and foreign URIs do
        // nothing.
        try { File file = localFile(context, Uri.parse(uriText)); if (file != null) file.delete(); }
        catch (Exception ignored) {}
    }

    private static void cleanupDir(File dir, long before) {
        try {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) return;
            // Only files named preuve- with a known, older modification time are removed;
            // lastModified 0 means unknown, so those files are kept.
            for (File file : files) if (file.isFile() && file.getName().startsWith("preuve-")
                    && file.lastModified() > 0 && file.lastModified() < before) file.delete();
        } catch (Exception ignored) {}
    }

    // Deletes proof files older than MAX_AGE_MS from the internal and external proof directories.
    static void cleanupOld(Context context) {
        // For example, a current time of 2,000,000,000,000 ms gives a cutoff of 1,998,790,400,000
        // ms.
        long before = System.currentTimeMillis() - MAX_AGE_MS;
        try { cleanupDir(new File(context.getFilesDir(), DIR), before); } catch (Exception ignored) {}
        try {
            File external = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (external != null) cleanupDir(new File(external, DIR), before);
        } catch (Exception ignored) {}
    }
}
