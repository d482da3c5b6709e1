/*
 * Gives the MVP framework a new SharingView$$State on each getViewState call, for use as the
 * presenter's viewState.
 */
package com.welrovik.filterloop.mvp.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import com.welrovik.filterloop.mvp.view.`SharingView$$State`

class `SharingPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `SharingView$$State`()
}
