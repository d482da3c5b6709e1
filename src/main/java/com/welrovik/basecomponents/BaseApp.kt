/*
 * Sets up process-wide state for an Android app before a subclass takes over. onCreate fills the
 * companion fields from the abstract hooks and the device's ANDROID_ID, opens preferences, counts
 * launches and prepares two folders. It then routes stray RxJava errors to handleException and
 * calls start() last.
 */
package com.welrovik.basecomponents

import android.provider.Settings
import android.support.multidex.MultiDexApplication
import com.bumptech.glide.request.target.ViewTarget
import com.facebook.FacebookSdk
import com.welrovik.basecomponents.utils.initPrefs
import com.welrovik.basecomponents.utils.prefsGetLong
import com.welrovik.basecomponents.utils.prefsPutLong
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.io.File

abstract class BaseApp : MultiDexApplication() {

    protected abstract fun isDebug(): Boolean
    protected abstract fun getAppdkProjectId(): String
    protected abstract fun getProjectId(): String
    protected abstract fun handleException(throwable: Throwable)
    protected abstract fun start()

    override fun onCreate() {
        super.onCreate()
        // Glide then keeps its request under this id instead of the plain view tag, so app code
        // can still use View.setTag on image views.
        ViewTarget.setTagId(R.id.glide_tag)
        // The companion fields, prefs, cache folders and Rx error handler are all set up before
        // start() at the end, so a subclass's start() can use them.
        isDebug = isDebug()
        projectId = getProjectId()
        uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
        appdkProjectId = getAppdkProjectId()

        val context = applicationContext
        initPrefs(context)
        // initPrefs must come first, since prefs throws until it is set. The count goes up once
        // per process start, so the first launch stores 0 + 1 = 1.
        prefsPutLong("prefs.sessions.count", prefsGetLong("prefs.sessions.count", 0) + 1)

        createCacheDirectory()
        createPhotoCacheDirectory()

        // Raise the finalizer watchdog timeout so slow finalizers don't crash the app
        try {
            val clazz = Class.forName("java.lang.Daemons")
            val field = clazz.getDeclaredField("MAX_FINALIZE_NANOS")
            field.setAccessible(true)
            field.set(null, 2000000000000L)
        } catch (e: Throwable) {
        }
        // setErrorHandler throws once RxJavaPlugins is locked down, so this check keeps startup
        // from crashing.
        if (!RxJavaPlugins.isLockdown()) {
            RxJavaPlugins.setErrorHandler(Consumer<Throwable> { e -> handleException(e) })
        }
        FacebookSdk.setIsDebugEnabled(isDebug)
        start()
    }

    private fun createPhotoCacheDirectory() {
        // This folder lives in the system-managed cacheDir, while cacheDirectory sits under
        // filesDir.
        photoCacheDirectory = File(cacheDir, "photo_cache")
        photoCacheDirectory.deleteOnExit()
        if (!photoCacheDirectory.exists()) {
            photoCacheDirectory.mkdirs()
        }
    }

    private fun createCacheDirectory() {
        val context = applicationContext
        val parentFile = context.getFilesDir()
        cacheDirectory = File(parentFile, "temp_files")
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs()
        }
    }

    companion object {
        const val TAG = "logd"
        var isDebug: Boolean = false
        /**
         * These lateinit fields are readable only after onCreate has run; earlier access throws
         * UninitializedPropertyAccessException.
         */
        lateinit var cacheDirectory: File
        lateinit var photoCacheDirectory: File
        lateinit var uniqueDeviceId: String
        lateinit var appdkProjectId: String
        lateinit var projectId: String
    }
}
