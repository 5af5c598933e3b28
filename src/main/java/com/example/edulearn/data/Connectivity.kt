/*
 * Reports whether the active network both offers internet and passed the system's validation
 * check, returning false when the service, network or capabilities are missing, or when any
 * exception is thrown.
 */
package com.example.edulearn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Cheap check for whether the device currently can reach the internet. */
object Connectivity {
    fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // A network that advertises internet but fails the system's connectivity check counts as
        // offline.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)
}
