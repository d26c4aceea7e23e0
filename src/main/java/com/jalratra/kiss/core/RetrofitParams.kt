package com.jalratra.kiss.core

import okhttp3.Interceptor
import retrofit2.Converter

internal class RetrofitParams {
    val interceptors: MutableList<Interceptor> = ArrayList<Interceptor>()
    /**
     * Base URL, "https://api.example/" unless the system property "kiss.baseUrl" is set (e.g. to
     * the local API stand-in); Retrofit requires it to end with "/".
     */
    var baseUrl: String = System.getProperty("kiss.baseUrl") ?: "https://api.example/"
    lateinit var converterFactory: Converter.Factory
}
