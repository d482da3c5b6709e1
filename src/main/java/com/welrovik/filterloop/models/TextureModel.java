/*
 * Describes one blend texture: where its image comes from (an app asset or a file path), which
 * pack it belongs to, its price, and the blend mode that applies it. getFilter asks the current
 * TexturesMode for a new two-input GPUImage filter and gives it the decoded texture as its second
 * input. getFilterRx does the same work on the IO scheduler and delivers the result on the Android
 * main thread. The @Column fields are stored through ActiveAndroid, while selected and
 * texturesMode live only in memory. TexturesMode also fixes the order in which getNext cycles
 * through the modes.
 */
package com.welrovik.filterloop.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.activeandroid.annotation.Column;
import com.welrovik.ultralabtools.models.AbstractFilterModel;
import com.welrovik.ultralabtools.models.Price;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class TextureModel extends AbstractFilterModel {
    /**
     * Asset paths may carry this URL prefix; getTexture strips it before opening the asset.
     */
    private static final String ASSETS_PREFIX = "file:///android_asset/";
    public static final String TAG = "logd";

    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "packName")
    private String packName;
    /**
     * This column name matches the simple class name that TexturePackModel.getTextures passes to
     * getMany, so that query finds a pack's textures through this column.
     */
    @Column(name = "TexturePackModel")
    private TexturePackModel packModel;
    @Column(name = "price")
    private Price price = Price.FREE;

    private boolean selected = false;
    private TexturesMode texturesMode = TexturesMode.BLEND_SCREEN;

    public TextureModel() {
    }

    /**
     * Price stays FREE and texturesMode stays BLEND_SCREEN until their setters are called.
     */
    public TextureModel(boolean fromAssets, String name, String path, String packName, TexturePackModel packModel) {
        this.fromAssets = fromAssets;
        this.name = name;
        this.path = path;
        this.packName = packName;
        this.packModel = packModel;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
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

    public void setPackModel(TexturePackModel packModel) {
        this.packModel = packModel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Turns the mode's constant name into a label, e.g. BLEND_SOFT_LIGHT becomes "SOFT LIGHT" and
     * BLEND_SCREEN becomes "SCREEN".
     */
    public String getTextureName() {
        return texturesMode.toString().replaceAll("BLEND_", "").replaceAll("_", " ");
    }

    public TexturesMode getTexturesMode() {
        return texturesMode;
    }

    public void setTexturesMode(TexturesMode texturesMode) {
        this.texturesMode = texturesMode;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    @Override
    public GPUImageFilter getFilter(Context context) {
        // A new filter on each call, so the setBitmap below changes only this instance and not the
        // template held by the enum constant.
        GPUImageTwoInputFilter filter = texturesMode.getFilter();
        // getTexture returns null when decoding fails, and that null is passed on unchanged.
        filter.setBitmap(getTexture(context));
        return filter;
    }

    @Override
    public Single<GPUImageFilter> getFilterRx(final Context context) {
        return Single.fromCallable(new Callable<GPUImageFilter>() {
            @Override
            public GPUImageFilter call() throws Exception {
                return getFilter(context);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Decodes a mutable bitmap from the assets when fromAssets is set, otherwise from the file at
     * path. Any Throwable, including running out of memory, is printed and the method returns
     * null, so callers must handle a null bitmap.
     */
    public Bitmap getTexture(Context context) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            if (isFromAssets()) {
                // Asset paths may be stored in full URL form; the prefix is removed so the asset
                // manager can open them.
                try (InputStream inputStream = context.getAssets().open(path.replaceAll(ASSETS_PREFIX, ""))) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path, options);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        // Compares fromAssets, name, path and packName plus the superclass state; pack, price,
        // selection and blend mode are ignored, so one texture in two different modes compares
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        TextureModel that = (TextureModel) o;
        return fromAssets == that.fromAssets &&
                Objects.equals(name, that.name) &&
                Objects.equals(path, that.path) &&
                Objects.equals(packName, that.packName);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(super.hashCode(), fromAssets, name, path, packName);
    }

    @Override
    public String toString() {
        return "TextureModel{" +
                "fromAssets=" + fromAssets +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", packName='" + packName + '\'' +
                '}';
    }

    /**
     * Blend modes in cycling order. Each constant creates its filter once, when the enum is
     * initialised, and hands out a new copy of it on each getFilter call.
     */
    public enum TexturesMode {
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

        /**
         * Template only: getFilter never hands it out and returns a new instance instead.
         */
        private GPUImageTwoInputFilter filter;

        TexturesMode(GPUImageTwoInputFilter filter) {
            this.filter = filter;
        }

        public GPUImageTwoInputFilter getFilter() {
            return filter.newInstance();
        }

        /**
         * Steps through the constants in declaration order and wraps from BLEND_DIFFERENCE back to
         * BLEND_SCREEN, so ten calls in a row return to the starting mode.
         */
        public TexturesMode getNext() {
            switch (this) {
                case BLEND_SCREEN: {
                    return TexturesMode.BLEND_LIGHTEN;
                }
                case BLEND_LIGHTEN: {
                    return TexturesMode.BLEND_OVERLAY;
                }
                case BLEND_OVERLAY: {
                    return TexturesMode.BLEND_SOFT_LIGHT;
                }
                case BLEND_SOFT_LIGHT: {
                    return TexturesMode.BLEND_HARD_LIGHT;
                }
                case BLEND_HARD_LIGHT: {
                    return TexturesMode.BLEND_MULTIPLY;
                }
                case BLEND_MULTIPLY: {
                    return TexturesMode.BLEND_COLOR_BURN;
                }
                case BLEND_COLOR_BURN: {
                    return TexturesMode.BLEND_COLOR_DODGE;
                }
                case BLEND_COLOR_DODGE: {
                    return TexturesMode.BLEND_EXCLUSION;
                }
                case BLEND_EXCLUSION: {
                    return TexturesMode.BLEND_DIFFERENCE;
                }
                case BLEND_DIFFERENCE: {
                    return TexturesMode.BLEND_SCREEN;
                }
            }
            // Every constant has a case above; Java still needs a return after a switch over an
            // enum.
            return TexturesMode.BLEND_SCREEN;
        }
    }
}
