// Stand-in for androidx.core's FileProvider (androidx.core is not served by a registry this build
// reaches). It maps a file below the app's cache or files folder to a content URI of the given
// authority and serves it back read-only, as the manifest's provider.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (File root : new File[] {context.getCacheDir(), context.getFilesDir()}) {
                String base = root.getCanonicalPath() + File.separator;
                if (path.startsWith(base)) {
                    String name = root.equals(context.getCacheDir()) ? "cache" : "files";
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(base.length()), "/")).build();
                }
            }
        } catch (IOException failure) {
            throw new IllegalArgumentException("Failed to resolve " + file, failure);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File file(Uri uri) throws FileNotFoundException {
        var segments = uri.getPathSegments();
        if (segments.size() < 2) throw new FileNotFoundException(uri.toString());
        File root = "cache".equals(segments.get(0)) ? getContext().getCacheDir() : getContext().getFilesDir();
        return new File(root, String.join(File.separator, segments.subList(1, segments.size())));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, unlike androidx's FileProvider,
        // which opens the file in the mode asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // androidx's FileProvider answers a query with the file's display name and size; this stub
        // gives null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
