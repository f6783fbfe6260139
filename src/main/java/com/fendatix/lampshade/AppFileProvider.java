package com.fendatix.lampshade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands other apps read-only access to files under files/models (shared 3MF) and cache/updates
 * (the APK handed to the installer). content://com.fendatix.lampshade.files/<root>/<name>.
 */
public final class AppFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.fendatix.lampshade.files";

    static Uri uri(Context context, File file) {
        String name = file.getName();
        for (String root : new String[]{"models", "updates"}) {
            if (file.getAbsolutePath().equals(new File(directory(context, root), name).getAbsolutePath()))
                return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(root).appendPath(name).build();
        }
        throw new IllegalArgumentException("此文件不能分享");
    }

    private static File directory(Context context, String root) {
        return root.equals("models") ? new File(context.getFilesDir(), "models") : new File(context.getCacheDir(), "updates");
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Only <root>/<name> with one of the two roots and a plain name resolves.
        if (uri.getPathSegments().size() != 2 || !uri.getPathSegments().get(0).matches("models|updates")
            || uri.getPathSegments().get(1).matches("\\.*")) throw new FileNotFoundException();
        File file = new File(directory(getContext(), uri.getPathSegments().get(0)), uri.getPathSegments().get(1));
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("只读");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // A shared model is named as the user imported it.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = uri.getPathSegments().get(0).equals("updates") ? file.getName()
                : getContext().getSharedPreferences("model-names", Context.MODE_PRIVATE).getString(file.getName().replace(".3mf", ""), file.getName());
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return uri.getPath() != null && uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "model/3mf";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
