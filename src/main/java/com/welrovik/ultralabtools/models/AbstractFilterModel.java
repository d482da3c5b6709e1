/*
 * Base ActiveAndroid model for a filter, exposing its price and building its GPUImage filter
 * either synchronously or as an RxJava Single.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;

import com.activeandroid.Model;

import io.reactivex.Single;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class AbstractFilterModel extends Model {

    public abstract Price getPrice();

    public abstract Single<GPUImageFilter> getFilterRx(final Context context);

    public abstract GPUImageFilter getFilter(final Context context);

}
