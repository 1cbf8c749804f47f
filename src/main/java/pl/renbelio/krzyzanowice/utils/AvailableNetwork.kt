package pl.renbelio.krzyzanowice.utils

import android.content.Context
import android.net.ConnectivityManager

class AvailableNetwork {

    /**
     * True when the active network is connected; no active network counts as offline.
     */
    @Suppress("DEPRECATION")
    fun verifyAvailableNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
