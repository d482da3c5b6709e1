/*
 * Saves the image at imagePath as a JPEG, optionally shrunk and watermarked, and passes the saved
 * file's Uri to one share, save or print action on the view. Every click handler subscribes to a
 * new chain from save, which builds the bitmap, scales it, watermarks it and writes it on the io
 * scheduler, then delivers the result on the main thread. The saving dialog is shown on subscribe
 * and hidden on success or error, and each handler routes the Uri or the error to the view. All
 * subscriptions are collected in one CompositeDisposable, which onDestroy disposes.
 */
package com.welrovik.filterloop.mvp.presenter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.mvp.view.SharingView
import com.welrovik.filterloop.ui.activity.ShareActivity
import com.welrovik.jbo.JniBitmapHolder

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Presenter for [ShareActivity]
 * Provide image saving
 */
@InjectViewState
class SharingPresenter(val imagePath: String) : MvpPresenter<SharingView>() {
    /**
     * Holds every save subscription started by the click handlers; onDestroy disposes them.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Placed in onFirstViewAttach rather than an attach callback, so the load request is
        // issued once per presenter.
        viewState.loadImage(imagePath)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any save still in flight, so no success or error callback reaches
        // viewState after the presenter is destroyed.
        compositeDisposable.dispose()
    }

    /**
     * Nothing runs until subscribed, and each subscription writes a new file. The doOn hooks come
     * after observeOn, so the dialog is hidden on the main thread.
     */
    private fun save(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean): Single<Uri> = Single
            .create<Bitmap> {
                val jniBitmap = JniBitmapHolder(imagePath)
                // For example, a width of 3000 gives 1000 for SMALL and 1500 for MEDIUM, and toInt
                // truncates, so 1001 / 3f gives 333.
                val width: Int = (jniBitmap.width / when (size) {
                    ShareActivity.ImageSize.SMALL -> 3f
                    ShareActivity.ImageSize.MEDIUM -> 2f
                    else -> return@create it.onSuccess(jniBitmap.bitmapAndFree)
                }).toInt()
                // This line is reached only for SMALL or MEDIUM, because every other size has
                // already returned the unscaled bitmap.
                jniBitmap.scaleBitmapWithAspect(width)
                it.onSuccess(jniBitmap.bitmapAndFree)
            }
            .map {
                when (withWatermark) {
                    // The watermark is drawn after scaling, so it is applied to the reduced bitmap
                    // rather than the full-size one.
                    true -> Utils.addWatermark(it, context.resources.getDrawable(com.welrovik.filterloop.R.drawable.watermark))
                    else -> it
                }
            }
            .map { Utils.saveJPG(it, getName(), context, true) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { viewState.showSavingDialog(true) }
            .doOnError { viewState.showSavingDialog(false) }
            .doOnSuccess { viewState.showSavingDialog(false) }

    /**
     * The name uses the 24-hour "HH", so only saves within one second get the same name.
     */
    private fun getName(): String = String.format(Locale.getDefault(), "%s - %s.jpg",
            "Filterloop",
            SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(Date()))

    fun onShareOnDeviceClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        // Repeated clicks each start an independent save, so two quick clicks write two files, and
        // a second file can get the same name.
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnDevice(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onShareOnFacebookClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnFacebook(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onShareOnMessengerClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnMessenger(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onShareOnInstagramClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnInstagram(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onShareOnTumblrClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnTumblr(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onShareOnEmailClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.shareOnEmail(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onSaveClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        // Errors from any step reach onSavingError after doOnError has already hidden the dialog.
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.onSaveComplete(it) },
                        { viewState.onSavingError(it) }))
    }

    fun onPrintClicked(context: Context, size: ShareActivity.ImageSize, withWatermark: Boolean) {
        compositeDisposable.add(save(context, size, withWatermark)
                .subscribe({ viewState.print(it) },
                        { viewState.onSavingError(it) }))
    }
}
