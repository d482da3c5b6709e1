/*
 * Wraps the default SharedPreferences in top-level functions. initPrefs must run before any other
 * call, because the notNull delegate throws IllegalStateException when prefs is read unset. Writes
 * use apply(), so they commit asynchronously.
 */
@file:JvmName("PrefsUtils")

package com.welrovik.basecomponents.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.Delegates

private var prefs: SharedPreferences by Delegates.notNull()

fun initPrefs(context: Context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context)
}

fun prefsGetString(key: String, defValue: String): String = prefs.getString(key, defValue)

fun prefsGetBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

fun prefsGetInt(key: String, defValue: Int) = prefs.getInt(key, defValue)

fun prefsGetLong(key: String, defValue: Long) = prefs.getLong(key, defValue)

/**
 * Doubles are kept as their raw long bits, so values round-trip exactly. The default is converted
 * the same way, so a missing key returns defValue unchanged.
 */
fun prefsGetDouble(key: String, defValue: Double) = java.lang.Double.longBitsToDouble(prefsGetLong(key, java.lang.Double.doubleToLongBits(defValue)))

/**
 * Here defValue is raw bits, not a number: 0L yields 0.0, but 1L yields the smallest positive
 * double, not 1.0.
 */
fun prefsGetDouble(key: String, defValue: Long) = java.lang.Double.longBitsToDouble(prefsGetLong(key, defValue))

fun prefsPutString(key: String, value: String) {
    prefs.edit().putString(key, value).apply()
}

fun prefsPutBoolean(key: String, value: Boolean) {
    prefs.edit().putBoolean(key, value).apply()
}

fun prefsPutInt(key: String, value: Int) {
    prefs.edit().putInt(key, value).apply()
}

fun prefsPutLong(key: String, value: Long) {
    prefs.edit().putLong(key, value).apply()
}

fun putDouble(key: String, value: Double) {
    prefsPutLong(key, java.lang.Double.doubleToLongBits(value))
}

fun prefsContains(key: String) = prefs.contains(key)

/**
 * This removes every key, including the session count that BaseApp increments.
 */
fun clear() {
    prefs.edit().clear().apply()

}
