/*
 * Stand-in for androidx.core's FileProvider (Google's repository is not reachable here): a small
 * working replacement. URIs are built from the roots of the provider's
 * android.support.FILE_PROVIDER_PATHS xml (files-path, external-files-path), and files are served
 * by openFile.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub does not override attachInfo, so unlike androidx it does not throw for a provider that
 * is exported or that does not grant URI permissions.
 */
public class FileProvider extends ContentProvider {
    private static final String PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath(), name = null, rootPath = null;
            // The longest matching root wins, as nested roots are allowed.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String candidate = root.getValue().getCanonicalPath();
                if (path.startsWith(candidate + File.separator) && (rootPath == null || candidate.length() > rootPath.length())) { name = root.getKey(); rootPath = candidate; }
            }
            if (name == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            return new Uri.Builder().scheme("content").authority(authority).appendPath(name)
                    .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
        } catch (IOException e) { throw new IllegalArgumentException("Failed to resolve canonical path for " + file); }
    }

    private static Map<String, File> roots(Context context, String authority) throws IOException {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null || info.metaData == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt(PATHS))) {
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                // Only files-path and external-files-path are read here; androidx also maps
                // cache-path, external-path and other root tags.
                File base = "files-path".equals(xml.getName()) ? context.getFilesDir()
                        : "external-files-path".equals(xml.getName()) ? context.getExternalFilesDir(null) : null;
                String name = xml.getAttributeValue(null, "name"), path = xml.getAttributeValue(null, "path");
                if (base != null && name != null) roots.put(name, new File(base, path == null ? "" : path));
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) { throw new IOException(e); }
        return roots;
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        try {
            File root = segments.size() < 2 ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
            if (root == null) throw new FileNotFoundException("Unable to find configured root for " + uri);
            File file = new File(root, Uri.decode(uri.getEncodedPath().substring(uri.getEncodedPath().indexOf('/', 1) + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Gives null here; androidx returns a cursor with the file's display name and size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    /**
     * Gives null here; androidx derives the MIME type from the file extension.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("No external updates"); }
    /**
     * Deletes nothing and always returns 0 here; androidx deletes the file.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
