package com.jalratra.kiss.core

import com.google.gson.Gson
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Gson for response bodies; the requests are forms and multipart parts, which Retrofit builds itself.
 */
object MyConverterFactory {
    /**
     * Plain Gson: field names must match the JSON keys exactly.
     */
    fun create(): Converter.Factory = GsonConverterFactory.create(Gson())
}
