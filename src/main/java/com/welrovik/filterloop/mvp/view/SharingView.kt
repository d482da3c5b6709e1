/*
 * Declares the Moxy view contract a presenter drives to show an image, show saving progress and
 * errors, and hand a saved image's Uri to share targets or printing.
 */
package com.welrovik.filterloop.mvp.view

import android.net.Uri
import com.arellomobile.mvp.MvpView

interface SharingView : MvpView {

    fun loadImage(imagePath: String)

    fun showSavingDialog(show: Boolean)

    fun onSavingError(throwable: Throwable)

    fun shareOnDevice(uri: Uri)

    fun shareOnFacebook(uri: Uri)

    fun shareOnMessenger(uri: Uri)

    fun shareOnInstagram(uri: Uri)

    fun shareOnTumblr(uri: Uri)

    fun shareOnEmail(uri: Uri)

    fun onSaveComplete(uri: Uri)

    fun print(uri: Uri)

}
