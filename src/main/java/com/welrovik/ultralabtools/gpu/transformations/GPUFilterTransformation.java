/*
 * Glide bitmap transformation that merges the GPUImage filters of one or more FilterModels into a
 * single group and renders the image through it. Each constructor keeps the application context, a
 * bitmap pool and the model list. transform asks each model for its filter and drops any that are
 * null or that are lookup filters without a bitmap. It then renders on the GPU, and returns the
 * input resource unchanged when nothing is left or when rendering throws. The disk cache key comes
 * from getId, which joins the models' toString output, so two lists with equal strings share
 * cached results.
 */
package com.welrovik.ultralabtools.gpu.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.models.FilterModel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * A {@link Transformation} which applies the {@link GPUImageFilter}s of the given
 * filter models to the {@link Bitmap}.
 */
public class GPUFilterTransformation implements Transformation<Bitmap> {

    private Context mContext;

    private BitmapPool mBitmapPool;
    private List<FilterModel> items;

    public GPUFilterTransformation(Context context, FilterModel model) {
        this(context, Glide.get(context).getBitmapPool(), model);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, FilterModel model) {
        // Keeps the application context instead of the one passed in, so this object holds no
        // Activity context.
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        items = new ArrayList<>();
        items.add(model);
    }

    public GPUFilterTransformation(Context context, List<FilterModel> items) {
        this(context, Glide.get(context).getBitmapPool(), items);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, List<FilterModel> models) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        // The list is stored as given, not copied, so later changes to it alter both the filters
        // applied and the cache id.
        items = models;
    }

    /**
     * Builds the id from each model's toString, with a trailing comma after every entry. Two
     * models give "{A,B,}" and an empty list gives "{}".
     */
    public String getId() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (FilterModel model : items) {
            sb.append(model.toString());
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        GPUImageFilterGroup finalImageFilter = new GPUImageFilterGroup();

        for (FilterModel model : items) {
            GPUImageFilter filter = model.getFilter(mContext);
            // Compares the exact class, so a subclass of GPUImageLookupFilter goes to the else
            // branch and is added without the bitmap check.
            if (filter != null && filter.getClass() == GPUImageLookupFilter.class) {
                GPUImageLookupFilter lookup = (GPUImageLookupFilter) filter;
                // A lookup filter whose image failed to load has no bitmap and is left out.
                if (lookup.getBitmap() != null) {
                    finalImageFilter.addFilter(lookup);
                }
            } else if (filter != null) {
                finalImageFilter.addFilter(filter);
            }
        }

        // If no usable filters remain, the original resource is returned as is, with no GPU work.
        if (finalImageFilter.getFilters().isEmpty()) {
            return resource;
        }
        Bitmap result;
        try {
            Bitmap original = resource.get();

            GPUImage gpuImage = new GPUImage(mContext);
            gpuImage.setImage(original);
            gpuImage.setFilter(finalImageFilter);
            finalImageFilter.updateMergedFilters();
            result = gpuImage.getBitmapWithFilterApplied();
        } catch (Throwable e) {
            return resource;
        }

        // Wraps the rendered bitmap so it can be returned to Glide's pool.
        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Encodes the id with the platform default charset.
        messageDigest.update(getId().getBytes());
    }
}
