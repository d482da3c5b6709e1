/*
 * Declares a Moxy view contract with one callback toggling album-loading progress.
 */
package com.welrovik.filterloop.mvp.view

import com.arellomobile.mvp.MvpView

interface AlbumView: MvpView {
    fun showAlbumsLoadingProgress(show: Boolean)
}
