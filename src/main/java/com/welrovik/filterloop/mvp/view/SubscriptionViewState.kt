/*
 * Queues and forwards SubscriptionView calls from a presenter: the restore dialog and its results,
 * subscription outcomes, news loading and results, button layout and closing the screen. Each
 * override builds an inner command, records it with mViewCommands.beforeApply, calls the same
 * method on every attached view in mViews and then calls afterApply. The commands replay their
 * call through apply() when a view attaches later, so that view catches up on what it missed.
 * Every command uses AddToEndStrategy, so calls are appended and replayed in the order made, and
 * none replaces an earlier one.
 */
package com.welrovik.filterloop.mvp.view

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy
import com.welrovik.filterloop.models.SubscriptionNewsModel

/**
 * mViewCommands and mViews come from MvpViewState; no method here checks the arguments it queues.
 */
class `SubscriptionView$$State` : MvpViewState<SubscriptionView>(), SubscriptionView {

    /**
     * The command is queued before the empty-views check, so a call made while no view is attached
     * is kept and replayed later; the early return means afterApply runs only when views were
     * called.
     */
    override fun showRestoreDialog(show: Boolean) {
        val command = ShowRestoreDialogCommand(show)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showRestoreDialog(show)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * finish() is queued like any other command, so a view attaching after this call also receives
     * finish() on replay.
     */
    override fun finish() {
        val command = FinishCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.finish()
        }

        mViewCommands.afterApply(command)
    }

    override fun onRestoreComplete() {
        val command = OnRestoreCompleteCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onRestoreComplete()
        }

        mViewCommands.afterApply(command)
    }

    override fun onRestoreFailed() {
        val command = OnRestoreFailedCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onRestoreFailed()
        }

        mViewCommands.afterApply(command)
    }

    override fun onSubscriptionNotFound() {
        val command = OnSubscriptionNotFoundCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onSubscriptionNotFound()
        }

        mViewCommands.afterApply(command)
    }

    override fun onSubscriptionFinished() {
        val command = OnSubscriptionFinishedCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onSubscriptionFinished()
        }

        mViewCommands.afterApply(command)
    }

    override fun onSubscriptionFailed() {
        val command = OnSubscriptionFailedCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onSubscriptionFailed()
        }

        mViewCommands.afterApply(command)
    }

    /**
     * Example: showNewsLoadingProgress(true), onNewsLoaded(list), then
     * showNewsLoadingProgress(false) queue three commands; a view attaching afterwards gets them
     * in that order, showing progress, then the news, then hiding progress.
     */
    override fun showNewsLoadingProgress(show: Boolean) {
        val command = ShowNewsLoadingProgressCommand(show)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showNewsLoadingProgress(show)
        }

        mViewCommands.afterApply(command)
    }

    override fun onNewsLoaded(it: List<SubscriptionNewsModel>) {
        val command = OnNewsLoadedCommand(it)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onNewsLoaded(it)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * A failed load queues the exception, so the failure is replayed to later views after any
     * earlier progress commands.
     */
    override fun onNewsLoadingFailed(exception: Throwable) {
        val command = OnNewsLoadingFailedCommand(exception)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onNewsLoadingFailed(exception)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * This class gives no meaning to type values and forwards any Int unchanged.
     */
    override fun showButtonsType(type: Int) {
        val command = ShowButtonsTypeCommand(type)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showButtonsType(type)
        }

        mViewCommands.afterApply(command)
    }

    override fun showLoadingButtonsView() {
        val command = ShowLoadingButtonsViewCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showLoadingButtonsView()
        }

        // This is reached only when at least one view was called; otherwise the queued command
        // stays as beforeApply left it.
        mViewCommands.afterApply(command)
    }

    /**
     * Command classes without constructor parameters carry no data and only repeat the call; those
     * with parameters keep the argument for replay.
     */
    inner class ShowLoadingButtonsViewCommand : ViewCommand<SubscriptionView>("showLoadingButtonsView", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.showLoadingButtonsView()
        }
    }

    /**
     * Keeps the Int so each button-type change is replayed in order; under AddToEndStrategy a view
     * attaching later steps through every earlier type before reaching the latest.
     */
    inner class ShowButtonsTypeCommand(val type: Int) : ViewCommand<SubscriptionView>("showButtonsType", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.showButtonsType(type)
        }
    }

    inner class OnNewsLoadingFailedCommand(val exception: Throwable) : ViewCommand<SubscriptionView>("onNewsLoadingFailed", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onNewsLoadingFailed(exception)
        }
    }

    /**
     * Holds the list passed to onNewsLoaded and hands that same list to the view on replay.
     */
    inner class OnNewsLoadedCommand(val it: List<SubscriptionNewsModel>) : ViewCommand<SubscriptionView>("onNewsLoaded", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onNewsLoaded(it)
        }
    }

    inner class ShowNewsLoadingProgressCommand(val show: Boolean) : ViewCommand<SubscriptionView>("showNewsLoadingProgress", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.showNewsLoadingProgress(show)
        }
    }

    inner class OnSubscriptionFailedCommand : ViewCommand<SubscriptionView>("onSubscriptionFailed", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onSubscriptionFailed()
        }
    }
    inner class OnSubscriptionFinishedCommand : ViewCommand<SubscriptionView>("onSubscriptionFinished", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onSubscriptionFinished()
        }
    }

    inner class OnRestoreFailedCommand : ViewCommand<SubscriptionView>("onRestoreFailed", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onRestoreFailed()
        }
    }

    inner class OnRestoreCompleteCommand : ViewCommand<SubscriptionView>("onRestoreComplete", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onRestoreComplete()
        }
    }

    inner class OnSubscriptionNotFoundCommand : ViewCommand<SubscriptionView>("onSubscriptionNotFound", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.onSubscriptionNotFound()
        }
    }

    /**
     * Each show value, true or false, becomes its own queued command, so replay ends on the most
     * recent one.
     */
    inner class ShowRestoreDialogCommand(val show: Boolean) : ViewCommand<SubscriptionView>("showRestoreDialog", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.showRestoreDialog(show)
        }
    }

    /**
     * A new SubscriptionView method needs both an override above and a command like this one, so
     * that views attached later receive it.
     */
    inner class FinishCommand : ViewCommand<SubscriptionView>("finish", AddToEndStrategy::class.java) {
        override fun apply(view: SubscriptionView) {
            view.finish()
        }
    }

}
