/*
 * Gives request observers of ResWrapper responses default behaviour: registering their tag in
 * ApiTagManager according to repeat, logging out on token expiry, and testing connectivity.
 * removeTag undoes addTag when a request ends.
 */
package com.jalratra.kiss.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.jalratra.kiss.APP
import com.jalratra.kiss.controllers.ActivityManager
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.ui.mine.LoginActivity
import com.ttsea.jrxbus2.RxBus2
import io.reactivex.observers.DisposableObserver

interface IObserver<T> {

    var tag: String?
    var showToast: Boolean
    var repeat: Int

    fun addTag(observer: DisposableObserver<ResWrapper<T?>>, repeat:Int){
        // With repeat 1, a new request whose tag is already in flight is dropped; with 2, the old
        // one is cancelled; any other value registers nothing.
        when (repeat) {
            1 -> {
                //RxJava when repeated requests without canceling the previous requests
                ApiTagManager.getInstance().add1(tag, observer)
            }
            2 -> {
                //cancel the  previous request when the new request is submiting
                ApiTagManager.getInstance().add2(tag, observer)
            }
            else -> {
            }
        }
    }

    /**
     * not  success results
     */
    fun onFailure(data: T?, code: Int, msg: String?, tag: Any?) {

    }

    /**
     * On TOKEN_OVERDUE it posts the response with that code as the bus tag and logs out. It opens
     * LoginActivity only when none is open and the app is in the foreground, so a second login
     * screen is not stacked.
     */
    fun checkLogin(t: ResWrapper<T?>) {
        if (t.errorCode == ResCode.TOKEN_OVERDUE) {
            RxBus2.getInstance().post(ResCode.TOKEN_OVERDUE, t)
            UserManager.getInstance().logOut()
            if(!ActivityManager.getInstance().isExist(LoginActivity::class.java)
                && ActivityManager.getInstance().isForeground()){
                LoginActivity.start(APP.instance())
            }
        }
    }

    fun removeTag() {
        if (repeat != 0) {
            ApiTagManager.getInstance().remove(tag)
        }
    }

    fun onFinish() {

    }

    fun isConnected(): Boolean {
        val manager = APP.instance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        return network != null && network.isConnected && (network.state == NetworkInfo.State.CONNECTED)
    }
}
