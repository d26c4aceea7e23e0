/*
 * Each get or set fetches the private "kiss_prefs" file through APP.instance(), so a delegate
 * works only after APP.onCreate. The type is chosen at runtime, from the default on read and from
 * the value on write. Any other type throws.
 */
package com.jalratra.kiss.controllers

import android.content.Context
import android.content.SharedPreferences
import com.jalratra.kiss.APP
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate stored under [name] in the app's SharedPreferences (String, Boolean).
 */
class Preference<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    companion object {
        private fun prefs(): SharedPreferences =
            APP.instance().getSharedPreferences("kiss_prefs", Context.MODE_PRIVATE)

        fun clearPreference(key: String) {
            prefs().edit().remove(key).apply()
        }
    }

    /**
     * The cast is unchecked, and a null default is neither String nor Boolean, so it falls to the
     * else branch and throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs()) {
        when (default) {
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            else -> throw IllegalArgumentException("Preference type not supported: $name")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs().edit()
        when (value) {
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            else -> throw IllegalArgumentException("Preference type not supported: $name")
        }
        // apply() writes to disk in the background but updates the in-memory map at once, so an
        // immediate read sees the new value.
        editor.apply()
    }
}
