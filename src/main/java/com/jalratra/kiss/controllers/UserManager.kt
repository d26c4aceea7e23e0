/*
 * Keeps the signed-in user's token and mobile behind one shared instance; init must run before
 * getInstance, which otherwise throws. login stores both fields and posts EventLogin on RxBus2,
 * and logOut blanks them and posts EventLogOut, so listeners learn of changes through the bus.
 */
package com.jalratra.kiss.controllers

import android.content.Context
import com.jalratra.kiss.APP
import com.jalratra.kiss.model.LoginResp
import com.jalratra.kiss.ui.mine.LoginActivity
import com.jalratra.kiss.utilities.Contexts
import com.jalratra.kiss.utilities.EventLogOut
import com.jalratra.kiss.utilities.EventLogin
import com.ttsea.jrxbus2.RxBus2

class UserManager {
    companion object {
        private var instance: UserManager? = null

        /**
         * Checks instance once without the lock and again inside it, so concurrent first calls
         * still create one UserManager.
         */
        fun init(): UserManager {
            var manager = instance
            if (manager == null) {
                synchronized(this) {
                    manager = instance
                    if (manager == null) {
                        manager = UserManager()
                        instance = manager
                    }
                }
            }
            return manager!!
        }

        fun getInstance(): UserManager =
            instance ?: throw ManagerNotInitException("UserManager not initialized yet!")
    }

    var agreedServices: Boolean by Preference<Boolean>("agreedServices", false)
    var token:String by Preference<String>("token", "")
    var mobile:String by Preference("mobile", "")

    //是否已登录（token不为空）
    fun isLoggedIn(): Boolean = token.isNotEmpty()

    //写入相关数据
    fun login( login:LoginResp){
        this.token = login.token
        this.mobile = login.mobile
        RxBus2.getInstance().post(EventLogin)
        Contexts.showLongToast(APP.instance(),"登录成功")
    }

    //退出登录
    fun logOut() {
        // The token is blanked before the event is posted, so isLoggedIn already reports false to
        // EventLogOut subscribers.
        this.token=""
        this.mobile=""
        Preference.clearPreference("userinfo")
        RxBus2.getInstance().post(EventLogOut)
    }

    //判断是否登录如果没有登录则直接跳转到登录页
    fun needToLogin(context: Context): Boolean {
        if (isLoggedIn()) return false
        LoginActivity.start(context)
        return true
    }
}
