/*
 * Reads the app's own version fields and manifest meta-data through the PackageManager, and opens
 * the system settings page for the app. Every lookup uses the caller's own package name and the
 * PackageManager of the application context.
 */
package com.jalratra.kiss.utilities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object PackageUtil {

    /**
     * Reads the CHANNEL_NAME meta-data string. If the entry is absent, toString() returns the text
     * "null" rather than a null value.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getChannelName(context: Context): String {
        return getPackageManager(context).getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
            .metaData.getString("CHANNEL_NAME").toString()
    }

    fun getVersionName(context: Context): String {
        return getPackageManager(context).getPackageInfo(
            context.packageName,
            PackageManager.GET_ACTIVITIES
        ).versionName
    }

    /**
     * Works the same way as getChannelName, but reads the VERSION_NAME_DEV entry.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getDevVersionName(context: Context): String {
        return getPackageManager(context).getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
            .metaData.getString("VERSION_NAME_DEV").toString()
    }

    fun getVersionCode(context: Context): Int {
        return getPackageManager(context).getPackageInfo(
            context.packageName,
            PackageManager.GET_ACTIVITIES
        ).versionCode
    }


    /**
     * Any exception from building or starting the intent is printed and then swallowed, so callers
     * get no signal that it failed.
     */
    fun gotoAppSetting(context: Context) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun getPackageManager(context: Context): PackageManager {
        return context.applicationContext.packageManager
    }
}
