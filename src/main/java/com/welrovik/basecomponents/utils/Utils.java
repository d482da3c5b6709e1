package com.welrovik.basecomponents.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.welrovik.basecomponents.BaseApp;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int compare(int x, int y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    /**
     * A unique file name with the given extension, e.g. "3f2c....png".
     */
    public static String getName(String ext) {
        return UUID.randomUUID() + "." + ext;
    }

    /**
     * Saves the bitmap into the photo cache, as JPEG when jpeg is true and as PNG otherwise, and
     * emits the file path.
     */
    public static Single<String> saveToCacheRx(Bitmap bitmap, boolean jpeg) {
        return Single.fromCallable(() -> {
            File file = new File(BaseApp.Companion.getPhotoCacheDirectory(), getName(jpeg ? "jpg" : "png"));
            write(bitmap, jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, file);
            return file.getPath();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Decodes the image at path to at most maxSize on its longer side, turned upright by its EXIF
     * orientation.
     */
    public static Single<Bitmap> getImage(Context context, String path, int maxSize) {
        return Single.fromCallable(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = 1;
            while (longer / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("Can't decode image " + path);
            }
            Matrix matrix = new Matrix();
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                matrix.postScale(scale, scale);
            }
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            if (matrix.isIdentity()) {
                return bitmap;
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Copies the picture behind a content or file Uri into the photo cache and emits the copy's
     * path, so later steps may change or delete it without touching the user's file.
     */
    public static Single<String> handleMediaUri(Uri uri, Context context) {
        return Single.fromCallable(() -> {
            File file = new File(BaseApp.Companion.getPhotoCacheDirectory(), getName(extension(uri, context)));
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getPath();
        }).subscribeOn(Schedulers.io());
    }

    private static String extension(Uri uri, Context context) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        if (ext == null) {
            String name = uri.getLastPathSegment();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            ext = dot < 0 ? "jpg" : name.substring(dot + 1);
        }
        return ext.toLowerCase(Locale.US);
    }

    /**
     * Draws the watermark at the bottom right, a quarter of the image width wide and inset by 2%
     * of the width; an immutable bitmap is copied first.
     */
    public static Bitmap addWatermark(Bitmap bitmap, Drawable watermark) {
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth() / 4;
        int height = width * watermark.getIntrinsicHeight() / watermark.getIntrinsicWidth();
        int margin = result.getWidth() / 50;
        watermark.setBounds(result.getWidth() - margin - width, result.getHeight() - margin - height,
                result.getWidth() - margin, result.getHeight() - margin);
        watermark.draw(new Canvas(result));
        return result;
    }

    /**
     * Writes the bitmap as JPEG under name into the public Pictures folder, registers the file
     * with the media scanner so galleries list it, and returns a shareable content Uri from the
     * app's FileProvider (authority = package name). The bitmap is recycled when recycle is true.
     */
    public static Uri saveJPG(Bitmap bitmap, String name, Context context, boolean recycle) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, name);
        write(bitmap, Bitmap.CompressFormat.JPEG, file);
        if (recycle) {
            bitmap.recycle();
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return FileProvider.getUriForFile(context, context.getPackageName(), file);
    }

    private static void write(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Can't write " + file);
            }
        }
    }
}
