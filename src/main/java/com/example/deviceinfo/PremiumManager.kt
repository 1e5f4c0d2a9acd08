/*
 * Keeps the ad-free flag, the licence key and the last server version in a private
 * SharedPreferences file named "premium", which every method opens again. Writes use apply, so
 * later reads in this process see the new value at once while the disk write happens in the
 * background.
 */
package com.example.deviceinfo

import android.content.Context

// Keeps the premium state in the app's SharedPreferences.
object PremiumManager {
    private const val PREFS = "premium"
    private const val AD_FREE = "ad_free"
    private const val LICENSE_KEY = "license_key"
    private const val SERVER_VERSION = "server_version"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * False until setAdFree has stored a value.
     */
    fun isAdFree(context: Context): Boolean = prefs(context).getBoolean(AD_FREE, false)

    fun setAdFree(context: Context, adFree: Boolean) = prefs(context).edit().putBoolean(AD_FREE, adFree).apply()

    /**
     * Null when no key has been stored or after removeLicenseKey.
     */
    fun getLicenseKey(context: Context): String? = prefs(context).getString(LICENSE_KEY, null)

    fun setLicenseKey(context: Context, key: String) = prefs(context).edit().putString(LICENSE_KEY, key).apply()

    fun removeLicenseKey(context: Context) = prefs(context).edit().remove(LICENSE_KEY).apply()

    /**
     * "Unknown" both when nothing is stored and when the stored string comes back null.
     */
    fun getServerVersion(context: Context): String = prefs(context).getString(SERVER_VERSION, "Unknown") ?: "Unknown"

    fun setServerVersion(context: Context, version: String) = prefs(context).edit().putString(SERVER_VERSION, version).apply()
}
