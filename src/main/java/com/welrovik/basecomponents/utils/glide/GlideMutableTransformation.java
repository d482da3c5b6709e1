/*
 * Makes sure Glide hands back a mutable bitmap. A bitmap that is already mutable passes through
 * unchanged. Otherwise a mutable copy in the same config is wrapped in a new resource backed by
 * Glide's bitmap pool. The caller's key, joined with the class's simple name, feeds the disk cache
 * key.
 */
package com.welrovik.basecomponents.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class GlideMutableTransformation implements Transformation<Bitmap> {

    private String key;

    public GlideMutableTransformation(String key) {
        this.key = key;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Log.d("logd", "transform: ");

        Bitmap bitmap = resource.get();

        Log.d("logd", "transform: " + bitmap.isMutable());

        // Returning the incoming resource tells Glide no new bitmap was made, so nothing extra is
        // allocated.
        if (bitmap.isMutable()) return resource;
        else {
            // The true flag asks for a mutable copy with the same pixel size and config; the
            // source bitmap is left as it is.
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);

            Log.d("logd", "transform: "
                    + mutableBitmap.isRecycled()
                    + "= "
                    + bitmap.isRecycled());

            return BitmapResource.obtain(mutableBitmap, Glide.get(context).getBitmapPool());
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // For example, key "a" adds the bytes of "a-transform:GlideMutableTransformation" to the
        // digest.
        messageDigest.update((key + "-transform:" + getClass().getSimpleName()).getBytes());
    }
}
