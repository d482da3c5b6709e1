/*
 * Gives Moxy a new SubscriptionView$$State instance to use as the view state of
 * SubscriptionPresenter.
 */
package com.welrovik.filterloop.mvp.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import com.welrovik.filterloop.mvp.view.`SubscriptionView$$State`

open class `SubscriptionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `SubscriptionView$$State`()
    }
}
