package com.jalratra.kiss.core

import com.orhanobut.logger.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs method, URL, status and time of each call; the response is passed on untouched.
 */
class LoggerInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        // Timed around proceed, so the time covers the rest of the chain but not reading the body.
        val response = chain.proceed(request)
        // Truncates: 2,999,999 ns logs as 2 ms.
        val ms = (System.nanoTime() - start) / 1_000_000
        Logger.t("KidsKiss").d("%s %s -> %d (%d ms)", request.method(), request.url(), response.code(), ms)
        return response
    }
}
