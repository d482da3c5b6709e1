/*
 * Base ActiveAndroid model for a filter pack, exposing its name, price, product id, install state,
 * preview source and whether it is bundled in assets.
 */
package com.welrovik.ultralabtools.models;

import android.support.annotation.DrawableRes;

import com.activeandroid.Model;

public abstract class AbstractPackModel extends Model {


    public abstract String getPreviewPhotoPath();

    @DrawableRes
    public abstract int getPreviewPhotoResource();

    public abstract Price getPrice();

    public abstract String getProductId();

    public abstract PackState getPackState();

    public abstract String getPackName();

    public abstract boolean isFromAssets();

    /**
     * Install state stored for each pack.
     */
    public enum PackState {
        INSTALLED,
        PRE_INSTALLED
    }
}
