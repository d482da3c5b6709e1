package com.welrovik.jbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one mutable ARGB_8888 copy of a picture and transforms it in place; each operation
 * replaces the held bitmap and recycles the previous one. The *AndFree methods hand the picture
 * over and leave the holder empty.
 */
public class JniBitmapHolder {
    private Bitmap bitmap;

    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public JniBitmapHolder(String path) {
        bitmap = BitmapFactory.decodeFile(path, mutableOptions());
    }

    public JniBitmapHolder(InputStream inputStream) {
        bitmap = BitmapFactory.decodeStream(inputStream, null, mutableOptions());
    }

    private static BitmapFactory.Options mutableOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmapAndFree() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }

    public void flipBitmapHorizontal() {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        transform(matrix);
    }

    public void flipBitmapVertical() {
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        transform(matrix);
    }

    public void rotateBitmapCw90() {
        rotate(90);
    }

    public void rotateBitmap180() {
        rotate(180);
    }

    public void rotateBitmapCcw90() {
        rotate(270);
    }

    private void rotate(float degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        transform(matrix);
    }

    /**
     * Keeps the pixels from left/top inclusive to right/bottom exclusive.
     */
    public void cropBitmap(int left, int top, int right, int bottom) {
        replace(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top));
    }

    public void scaleBitmapWithAspect(int width) {
        int height = Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth());
        replace(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * Shrinks the picture so that its longer side is at most maxSize; smaller pictures are kept.
     */
    public void scaleIfLargeThen(int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSize) {
            float scale = (float) maxSize / longer;
            replace(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true));
        }
    }

    /**
     * Writes the picture as JPEG to path and frees it; false when nothing could be written.
     */
    public boolean saveAsJPGAndFree(String path) {
        Bitmap b = getBitmapAndFree();
        if (b == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            b.recycle();
        }
    }

    private void transform(Matrix matrix) {
        replace(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    private void replace(Bitmap result) {
        if (result != bitmap) {
            bitmap.recycle();
        }
        bitmap = result;
    }
}
