/*
 * ActiveAndroid row in the "Filters" table that describes one filter. It records the file path,
 * whether that file lives in assets, the pack name, the price and the parent pack. getFilter turns
 * the file into a GPUImage filter: a tone curve for ".acv" files and a color lookup for any other
 * file. getFilterRx runs the same work on the io scheduler and delivers the result on the main
 * thread. The selected flag, overlay mode and preview path are plain fields that are not stored as
 * columns. equals and hashCode add fromAssets, name, path and packName to the base model's
 * identity.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.Callable;

import jp.co.cyberagent.android.gpuimage.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

@Table(name = "Filters")
public class FilterModel extends AbstractFilterModel {

    public static final String TAG = "logd";

    @Column(name = "packName")
    private String packName;
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    @Column(name = "price")
    private Price price = Price.FREE;
    /**
     * Link to the parent pack. FiltersPackModel.getFilters queries child rows by this column name.
     */
    @Column(name = "FiltersPackModel")
    private FiltersPackModel packModel;

    /**
     * UI state only; it is not a column, so it is never persisted.
     */
    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Single<GPUImageFilter> getFilterRx(final Context context) {
        // Each subscription reruns getFilter and reads the file again. Nothing is cached between
        // subscriptions.
        return Single.fromCallable(new Callable<GPUImageFilter>() {
            @Override
            public GPUImageFilter call() throws Exception {
                return getFilter(context);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public GPUImageFilter getFilter(Context context) {
        // Without a path, a plain GPUImageFilter is returned, which leaves the image unchanged.
        if (path == null) {
            return new GPUImageFilter();
        }
        // Takes the text after the last dot and compares it without regard to case. For example,
        // "curves/warm.ACV" gives "ACV", which matches. "lut.png" gives "png", which does not. A
        // path without a dot compares the whole path.
        boolean isAcvFile = path.split("\\.")[path.split("\\.").length - 1].equalsIgnoreCase("acv");
        GPUImageFilter filter;
        if (isAcvFile) {
            filter = new GPUImageToneCurveFilter();
        } else {
            filter = new GPUImageLookupFilter();
        }
        // Assets paths are opened through the AssetManager, and other paths are read from the file
        // system.
        if (fromAssets) {

            try {
                InputStream stream = context.getAssets().open(path);
                if (isAcvFile) {
                    ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(stream);
                } else {
                    // If decoding fails, the bitmap is null and the lookup filter has no image.
                    // GPUFilterTransformation drops such filters.
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    ((GPUImageLookupFilter) filter).setBitmap(bmp);
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e) {
                // On a load failure the error is printed and the filter is still returned, without
                // curve or lookup data.
                e.printStackTrace();
            }
        } else {

            try {
                if (isAcvFile) {
                    // try-with-resources closes the file stream even if parsing the curve throws.
                    try (InputStream inputStream = new FileInputStream(new File(path))) {
                        ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(inputStream);
                    }
                } else {
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    ((GPUImageLookupFilter) filter).setBitmap(bmp);
                }
            } catch (Throwable e) {
            }
        }

        // Every path through this method returns a non-null filter.
        return filter;
    }

    /**
     * Chosen blend mode. It is not a column, so it resets to NORMAL on each load from the
     * database.
     */
    private OverlayMode overlayMode = OverlayMode.NORMAL;

    public OverlayMode getOverlayMode() {
        return overlayMode;
    }

    public void setOverlayMode(OverlayMode overlayMode) {
        this.overlayMode = overlayMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public void setPackModel(FiltersPackModel packModel) {
        this.packModel = packModel;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    /**
     * GPUFilterTransformation uses this text as its cache id. Only fromAssets, name, path,
     * packName and price take part, so models that differ only in other fields share cached
     * images.
     */
    @Override
    public String toString() {
        return "FilterModel{" +
                "fromAssets=" + fromAssets +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", packName='" + packName + '\'' +
                ", price=" + price +
                '}';
    }

    private String previewPhotoPath;

    public void setPreviewPhotoPath(String previewPhotoPath) {
        this.previewPhotoPath = previewPhotoPath;
    }

    public String getPreviewPhotoPath() {
        return previewPhotoPath;
    }

    /**
     * Price, selection, overlay mode and preview path are not compared. Two rows are equal only if
     * the base model comparison also holds.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        FilterModel filterModel = (FilterModel) o;
        return fromAssets == filterModel.fromAssets &&
                Objects.equals(name, filterModel.name) &&
                Objects.equals(path, filterModel.path) &&
                Objects.equals(packName, filterModel.packName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fromAssets, name, path, packName);
    }

    /**
     * Each constant holds a single filter instance, created once when the enum loads and shared by
     * every use of that constant.
     */
    public enum OverlayMode {

        NORMAL(new GPUImageLookupFilter()),
        BLEND_SCREEN(new GPUImageScreenBlendFilter()),
        BLEND_LIGHTEN(new GPUImageLightenBlendFilter()),
        BLEND_OVERLAY(new GPUImageOverlayBlendFilter()),
        BLEND_SOFT_LIGHT(new GPUImageSoftLightBlendFilter()),
        BLEND_HARD_LIGHT(new GPUImageHardLightBlendFilter()),
        BLEND_MULTIPLY(new GPUImageMultiplyBlendFilter()),
        BLEND_COLOR_BURN(new GPUImageColorBurnBlendFilter()),
        BLEND_COLOR_DODGE(new GPUImageColorDodgeBlendFilter()),
        BLEND_EXCLUSION(new GPUImageExclusionBlendFilter()),
        BLEND_DIFFERENCE(new GPUImageDifferenceBlendFilter());


        OverlayMode(GPUImageTwoInputFilter filter) {
            this.filter = filter;
        }

        private GPUImageTwoInputFilter filter;

        public GPUImageTwoInputFilter getFilter() {
            return filter;
        }

        /**
         * Steps through the modes in declaration order, and BLEND_DIFFERENCE wraps around to
         * NORMAL.
         */
        public OverlayMode getNext() {
            switch (this) {
                case NORMAL:
                    return BLEND_SCREEN;
                case BLEND_SCREEN:
                    return BLEND_LIGHTEN;
                case BLEND_LIGHTEN:
                    return BLEND_OVERLAY;
                case BLEND_OVERLAY:
                    return BLEND_SOFT_LIGHT;
                case BLEND_SOFT_LIGHT:
                    return BLEND_HARD_LIGHT;
                case BLEND_HARD_LIGHT:
                    return BLEND_MULTIPLY;
                case BLEND_MULTIPLY:
                    return BLEND_COLOR_BURN;
                case BLEND_COLOR_BURN:
                    return BLEND_COLOR_DODGE;
                case BLEND_COLOR_DODGE:
                    return BLEND_EXCLUSION;
                case BLEND_EXCLUSION:
                    return BLEND_DIFFERENCE;
                case BLEND_DIFFERENCE:
                    return NORMAL;
                default:
                    return NORMAL;
            }
        }
    }
}
