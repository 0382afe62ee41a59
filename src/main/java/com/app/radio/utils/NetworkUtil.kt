/*
 * Reports the active network as a number that callers can branch on, checking connection first and
 * the network type second.
 */
package com.app.radio.utils

import android.content.Context
import android.net.ConnectivityManager

/** Connectivity status as a number: 0 not connected, 1 wifi, 2 mobile, 3 any other network. */
object NetworkUtil {
    fun getConnectivityStatusString(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) {
            return 0
        }
        // Every type other than wifi and mobile maps to 3.
        return when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> 1
            ConnectivityManager.TYPE_MOBILE -> 2
            else -> 3
        }
    }
}
