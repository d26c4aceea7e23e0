/*
 * Rebuilds each outgoing request unchanged and passes it on down the OkHttp chain.
 */
package com.jalratra.kiss.core

import okhttp3.Interceptor
import okhttp3.Response

class ParamInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().build()
        return chain.proceed(request)
    }
}
