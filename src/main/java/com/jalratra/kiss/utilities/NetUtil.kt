/*
 * Reports whether the active network is connected; having no active network counts as offline.
 */
package com.jalratra.kiss.utilities

import android.content.Context
import android.net.ConnectivityManager
import com.jalratra.kiss.APP

object NetUtil {
    fun isNetwork(): Boolean {
        val manager = APP.instance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
