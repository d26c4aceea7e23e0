package com.jalratra.kiss.core

import okhttp3.Interceptor
import retrofit2.Converter

internal class RetrofitParams {
    val interceptors: MutableList<Interceptor> = ArrayList<Interceptor>()
    /**
     * Default base URL; Retrofit requires it to end with "/".
     */
    var baseUrl: String = "https://api.example/"
    lateinit var converterFactory: Converter.Factory
}
