/*
 * Wraps Firebase Remote Config setup and fetch in a cached Single. The work runs on the first
 * subscription, and every later subscriber receives that same configured instance.
 */
package com.welrovik.filterloop.common

import android.util.Log

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.welrovik.filterloop.R

import io.reactivex.Single
import io.reactivex.SingleEmitter

object RemoteConfigManager {

    var remoteConfig: Single<FirebaseRemoteConfig> = Single.create { e: SingleEmitter<FirebaseRemoteConfig> ->
        try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build()
            firebaseRemoteConfig.setConfigSettings(configSettings)
            // Developer mode is switched off just above, so this is 3600 seconds, which lets a
            // fetch reuse values cached within the last hour.
            val cacheExpiration = (if (firebaseRemoteConfig.info.configSettings.isDeveloperModeEnabled) 0 else 60 * 60).toLong()
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
            firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener { task ->
                Log.d("logd", "FirebaseRemoteConfig fetch task is successful: " + task.isSuccessful)
                if (task.isSuccessful) {
                    firebaseRemoteConfig.activateFetched()
                }
                // This emits even when the fetch failed, so subscribers then see the defaults or
                // values activated earlier.
                e.onSuccess(firebaseRemoteConfig)
            }
        } catch (throwable: Throwable) {
            // Setup failures are ignored; the Single then never emits.
        }
    }.cache()

    fun printConfigValues(c: FirebaseRemoteConfig) {
    }
}
