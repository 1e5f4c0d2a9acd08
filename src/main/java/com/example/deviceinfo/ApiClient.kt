/*
 * Sends a serial code to the licence server as an HTTPS GET query and turns the JSON reply into a
 * RedeemResponse. Any failure along the way yields a response whose two fields are both null.
 */
package com.example.deviceinfo

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The licence server's reply to a serial code; both fields are null when it couldn't be had.
data class RedeemResponse(val ad_free_status: Boolean?, val message: String?)

object ApiClient {
    /**
     * The blocking connection runs on the IO dispatcher, so the caller's thread is never held by
     * the network.
     */
    suspend fun redeemSerialCode(context: Context, code: String): RedeemResponse = withContext(Dispatchers.IO) {
        try {
            // Both values are URL-encoded, so "CODE 1" goes out as code=CODE+1.
            val url = URL("$API_URL?package=${URLEncoder.encode(context.packageName, "UTF-8")}&code=${URLEncoder.encode(code, "UTF-8")}")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // A missing key counts as null for isNull, so an absent field also comes back as null.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            RedeemResponse(
                if (json.isNull("ad_free_status")) null else json.getBoolean("ad_free_status"),
                if (json.isNull("message")) null else json.getString("message"),
            )
        } catch (e: Exception) {
            // Timeouts, HTTP errors and malformed JSON all land here.
            e.printStackTrace()
            RedeemResponse(null, null)
        }
    }
}
