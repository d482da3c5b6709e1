/*
 * Implements SharingView as a recording proxy between a presenter and its views, so each call is
 * both stored and forwarded. Every override wraps its arguments in an inner command, queues it
 * with mViewCommands.beforeApply, calls the same method on each view in mViews and then calls
 * afterApply. The commands replay their call through apply(), which lets a view that attaches
 * later catch up from the queue. All of them use AddToEndStrategy, so each call is appended and
 * none replaces an earlier one.
 */
package com.welrovik.filterloop.mvp.view

import android.net.Uri
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy

/**
 * Presenters call this object instead of a view; the inherited mViewCommands holds the command
 * queue and mViews holds the views attached right now.
 */
class `SharingView$$State` : MvpViewState<SharingView>(), SharingView {

    /**
     * Every forwarding method keeps this order: build the command, queue it, return if no view is
     * attached, otherwise call each view and then afterApply. Queuing first is what keeps a call
     * made while no view is attached.
     */
    override fun loadImage(imagePath: String) {
        val command = LoadImageCommand(imagePath)
        mViewCommands.beforeApply(command)

        // Null or empty mViews means nothing is attached; the command queued above waits for the
        // next attach.
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.loadImage(imagePath)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * Example: showSavingDialog(true) then showSavingDialog(false) while detached leaves both
     * commands queued, so a view attaching later receives true and then false and ends with the
     * dialog hidden.
     */
    override fun showSavingDialog(show: Boolean) {
        val command = ShowSavingDialogCommand(show)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showSavingDialog(show)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * The command holds the throwable, so a view attached later receives the same error on replay.
     */
    override fun onSavingError(throwable: Throwable) {
        val command = OnSavingErrorCommand(throwable)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onSavingError(throwable)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * The share methods through shareOnEmail differ only in the view method called; each Uri stays
     * queued, so a view attached later receives the same share call again.
     */
    override fun shareOnDevice(uri: Uri) {
        val command = ShareOnDeviceCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnDevice(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun shareOnFacebook(uri: Uri) {
        val command = ShareOnFacebookCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnFacebook(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun shareOnMessenger(uri: Uri) {
        val command = ShareOnMessengerCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnMessenger(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun shareOnInstagram(uri: Uri) {
        val command = ShareOnInstagramCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnInstagram(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun shareOnTumblr(uri: Uri) {
        val command = ShareOnTumblrCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnTumblr(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun shareOnEmail(uri: Uri) {
        val command = ShareOnEmailCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.shareOnEmail(uri)
        }

        mViewCommands.afterApply(command)
    }

    override fun onSaveComplete(uri: Uri) {
        val command = OnSaveCompleteCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.onSaveComplete(uri)
        }

        mViewCommands.afterApply(command)

    }

    override fun print(uri: Uri) {
        val command = PrintCommand(uri)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.print(uri)
        }

        // This is reached only when at least one view was called; the early return skips it
        // otherwise.
        mViewCommands.afterApply(command)
    }

    /**
     * apply() is how the state replays this call to a view during restore; the first ViewCommand
     * argument is the command's tag string, and the second picks the strategy that places it in
     * the queue.
     */
    inner class LoadImageCommand(val imagePath: String) : ViewCommand<SharingView>("loadImage", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.loadImage(imagePath)
        }
    }

    /**
     * Holds the Boolean so that replay reproduces each show or hide step in the order it was
     * issued.
     */
    inner class ShowSavingDialogCommand(val show: Boolean) : ViewCommand<SharingView>("showSavingDialog", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.showSavingDialog(show)
        }
    }

    inner class OnSavingErrorCommand(val throwable: Throwable) : ViewCommand<SharingView>("onSavingError", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.onSavingError(throwable)
        }
    }

    inner class ShareOnDeviceCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnDevice", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnDevice(uri)
        }
    }

    inner class ShareOnFacebookCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnFacebook", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnFacebook(uri)
        }
    }

    inner class ShareOnMessengerCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnMessenger", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnMessenger(uri)
        }
    }

    inner class ShareOnInstagramCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnInstagram", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnInstagram(uri)
        }
    }

    inner class ShareOnTumblrCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnTumblr", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnTumblr(uri)
        }
    }

    inner class ShareOnEmailCommand(val uri: Uri) : ViewCommand<SharingView>("shareOnEmail", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.shareOnEmail(uri)
        }
    }

    inner class OnSaveCompleteCommand(val uri: Uri) : ViewCommand<SharingView>("onSaveComplete", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.onSaveComplete(uri)
        }
    }

    /**
     * A new SharingView method needs an override above that queues a command like this one;
     * calling the views without queuing would leave views attached later without that call.
     */
    inner class PrintCommand(val uri: Uri) : ViewCommand<SharingView>("print", AddToEndStrategy::class.java) {
        override fun apply(view: SharingView) {
            view.print(uri)
        }
    }

}
