/*
 * Declares the Moxy view contract a presenter drives for restore, subscription outcomes, news
 * loading, button layout and closing the screen.
 */
package com.welrovik.filterloop.mvp.view

import com.arellomobile.mvp.MvpView
import com.welrovik.filterloop.models.SubscriptionNewsModel

interface SubscriptionView : MvpView {

    fun showRestoreDialog(show: Boolean)

    fun finish()

    fun onRestoreComplete()

    fun onRestoreFailed()

    fun onSubscriptionNotFound()

    fun onSubscriptionFinished()

    fun onSubscriptionFailed()

    fun showNewsLoadingProgress(show: Boolean)

    fun onNewsLoaded(it: List<SubscriptionNewsModel>)

    fun onNewsLoadingFailed(exception: Throwable)

    /**
     * type is a plain Int with no allowed values fixed here.
     */
    fun showButtonsType(type: Int)

    fun showLoadingButtonsView()

}
