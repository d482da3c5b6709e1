/*
 * Maps the build flavor name to one of the Builds constants, so that code can branch on which
 * variant is running.
 */
package com.welrovik.filterloop.common

import com.welrovik.filterloop.BuildConfig

class AppConfigUtils {

    enum class Builds constructor(val flavor: String) {

        //===;PLEASE DO NOT CHANGE ORDER OF FLAVORS

        FREE("free"),
        PRO("pro"),
        SUBS("subs");
    }

    companion object {

        /**
         * This value is recomputed on every read. It throws IllegalArgumentException when
         * BuildConfig.FLAVOR matches none of the three flavor strings.
         */
        val currentBuild: Builds
            get() = when (BuildConfig.FLAVOR) {
                Builds.FREE.flavor -> Builds.FREE
                Builds.PRO.flavor -> Builds.PRO
                Builds.SUBS.flavor -> Builds.SUBS
                else -> throw IllegalArgumentException("No builds found for ${BuildConfig.FLAVOR}")
            }
    }

}
