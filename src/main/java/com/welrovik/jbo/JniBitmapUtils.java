package com.welrovik.jbo;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.InputStream;

public class JniBitmapUtils {
    /**
     * @param bitmap - source bitmap, recycled by this call
     * @return - copy of bitmap
     */
    @NonNull
    public static Bitmap unMute(@NonNull Bitmap bitmap) {
        // The pixels are copied into the native holder before the recycle below, so the Java
        // bitmap can be released while only the native copy exists.
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(bitmap);
        bitmap.recycle();
        Runtime.getRuntime().gc();
        // The holder is freed by this call, so each holder yields exactly one bitmap.
        return jniBitmapHolder.getBitmapAndFree();
    }

    /**
     * @param path - path to bitmap
     * @return - bitmap loaded from path
     */
    public static Bitmap unMute(@NonNull String path) {
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(path);
        return jniBitmapHolder.getBitmapAndFree();
    }

    /**
     * @param inputStream - InputStream which containing bitmap
     * @return - bitmap loaded from stream
     */
    public static Bitmap unMute(@NonNull InputStream inputStream) {
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(inputStream);
        return jniBitmapHolder.getBitmapAndFree();
    }
}
