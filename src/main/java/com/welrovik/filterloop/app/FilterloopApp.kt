package com.welrovik.filterloop.app

import android.util.Log
import com.welrovik.filterloop.BuildConfig
import com.welrovik.filterloop.common.BillingManager
import com.welrovik.ultralabtools.app.UltralabApp

/**
 * The application: supplies the project ids and the database version to the bases and creates
 * the shared billing manager at start.
 */
class FilterloopApp : UltralabApp() {

    override fun isDebug(): Boolean = BuildConfig.DEBUG

    override fun getAppdkProjectId(): String = BuildConfig.APPLICATION_ID

    override fun getProjectId(): String = BuildConfig.APPLICATION_ID

    override fun handleException(throwable: Throwable) {
        Log.e(TAG, "Unhandled Rx error", throwable)
    }

    override fun start() {
        billingManager = BillingManager(this)
    }

    override fun getDatabaseVersion(): Int = 5

    companion object {
        lateinit var billingManager: BillingManager

        /**
         * Store folder ids (the last FolderStore entry, StoreModel.packType) of filter and
         * texture packs.
         */
        const val packFilterType = 1
        const val packTextureType = 2
    }
}
