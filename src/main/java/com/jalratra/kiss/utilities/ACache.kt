package com.jalratra.kiss.utilities

import android.content.Context
import java.io.File

/**
 * A small string cache: one file per key under the app's cache dir.
 */
class ACache private constructor(private val dir: File) {

    companion object {
        fun get(ctx: Context): ACache = ACache(File(ctx.cacheDir, "ACache").apply { mkdirs() })
    }

    /**
     * The file is named by the key's hash, so two keys with one hashCode share a file.
     */
    private fun file(key: String) = File(dir, key.hashCode().toString())

    fun put(key: String, value: String) {
        file(key).writeText(value)
    }

    /**
     * null when nothing was stored under the key.
     */
    fun getAsString(key: String): String? = file(key).takeIf { it.exists() }?.readText()
}
