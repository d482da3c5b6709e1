// Stand-in for the device's media store (authority "media") under Robolectric: the external
// images volume lists the image files found under one folder, each subfolder an album.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Every answer is computed from the files on each call, so ids are 1-based positions in the
 * path-sorted list and shift when files are added or removed, unlike the real store's persistent
 * row ids.
 */
public class MediaStoreProvider extends ContentProvider {

    /** The folder whose image files the store lists; set by the start command and the tests. */
    public static File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static List<File> images() {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        files.sort(Comparator.comparing(File::getAbsolutePath));
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File file : children) {
            if (file.isDirectory()) collect(file, out);
            else if (file.getName().matches("(?i).*\\.(jpe?g|png|gif|webp)")) out.add(file);
        }
    }

    private static Object value(String column, long id, File file) {
        switch (column) {
            case MediaStore.Images.Media._ID: return id;
            case MediaStore.Images.Media.DATA: return file.getAbsolutePath();
            case MediaStore.Images.Media.DISPLAY_NAME: return file.getName();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return file.getParentFile().getName();
            case MediaStore.Images.Media.BUCKET_ID: return (long) file.getParentFile().getAbsolutePath().hashCode();
            case MediaStore.Images.Media.SIZE: return file.length();
            case MediaStore.Images.Media.DATE_MODIFIED: return file.lastModified() / 1000;
            case MediaStore.Images.Media.MIME_TYPE: return "image/" + file.getName().replaceAll(".*\\.", "").toLowerCase().replace("jpg", "jpeg");
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!uri.getPathSegments().contains("external")) return cursor;
        List<Object[]> rows = new ArrayList<>();
        List<File> files = images();
        for (int i = 0; i < files.size(); i++) {
            long id = i + 1;
            File file = files.get(i);
            if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != id) continue;
            if (selection != null && !matches(selection, selectionArgs, id, file)) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) row[c] = value(columns[c], id, file);
            rows.add(row);
        }
        if (sortOrder != null) {
            // Only the first sort column and its direction are used; a column outside the
            // projection leaves the rows unsorted, where the real store accepts any SQL ORDER BY.
            String[] order = sortOrder.trim().split("\\s+");
            int index = Arrays.asList(columns).indexOf(order[0]);
            if (index >= 0) {
                rows.sort((a, b) -> ((Comparable<Object>) a[index]).compareTo(b[index]));
                if (order.length > 1 && order[1].equalsIgnoreCase("DESC")) java.util.Collections.reverse(rows);
            }
        }
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    /** Selections of the form "column=?" joined by AND, as the app writes them. */
    private static boolean matches(String selection, String[] args, long id, File file) {
        String[] parts = selection.split("(?i)\\s+AND\\s+");
        for (int i = 0; i < parts.length; i++) {
            String column = parts[i].replace("=?", "").trim();
            if (!String.valueOf(value(column, id, file)).equals(args[i])) return false;
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = item(uri, MediaStore.Images.Media.DATA);
        if (path == null) throw new FileNotFoundException(uri.toString());
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A column of the one image an item Uri (".../media/<id>") names; null for other Uris. */
    private String item(Uri uri, String column) {
        if (!uri.getLastPathSegment().matches("\\d+")) return null;
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return item(uri, MediaStore.Images.Media.MIME_TYPE);
    }

    /**
     * Writes are ignored: insert gives null, and delete and update report 0 rows, where the real
     * store changes its table.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
