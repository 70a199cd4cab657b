/*
 * Checks whether the device has a connected active network, answering false when the connectivity
 * service is unavailable or no network is active.
 */
package pl.renbelio.lublinlrot.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class AvailableNetwork {

    /** True when there is a connected active network. */
    fun verifyAvailableNetwork(activity: Activity): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
