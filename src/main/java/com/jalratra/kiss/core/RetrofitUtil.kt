/*
 * Builds the shared Retrofit instance: gsonService fills a RetrofitParams with two custom
 * interceptors and a converter factory, and createRetrofit turns those into an OkHttp client and a
 * Retrofit with RxJava2 call adapters.
 */
package com.jalratra.kiss.core

import com.facebook.stetho.okhttp3.StethoInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * Built on first access; Kotlin's default lazy is synchronized, so all callers share one instance.
 */
val gsonService: Retrofit by lazy {
    val params = RetrofitParams()
    //自定义拦截器
    params.interceptors.add(ParamInterceptor())
    params.interceptors.add(LoggerInterceptor())

    params.converterFactory = MyConverterFactory.create()
    createRetrofit(params)
}


/**
 * 创建Retrofit
 */
private fun createRetrofit(params: RetrofitParams): Retrofit {
    val builder = OkHttpClient.Builder()
    for (interceptor in params.interceptors) {
        builder.addInterceptor(interceptor)
    }
    // Connecting gives up after 30 seconds, while reads and writes may last 30 minutes; failed
    // connections are not retried.
    builder.connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)//默认true
            .writeTimeout(30L, TimeUnit.MINUTES)
            .addNetworkInterceptor(StethoInterceptor())


    return Retrofit.Builder()
            .baseUrl(params.baseUrl)
            .addConverterFactory(params.converterFactory)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(builder.build())
            .build()
}
