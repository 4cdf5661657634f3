/*
 * Answers two device questions at runtime: whether the build properties match known emulator
 * patterns, and whether the screen is large.
 */
package com.ru.autoins.utility

import android.content.res.Configuration
import android.os.Build
import com.ru.autoins.app.RsaApplication

object Device {
    fun isEmulator() = checkEmulator()
    /**
     * Compares the masked screen size class, so both large and extra-large layouts count as
     * tablets.
     */
    fun isTablet() = (RsaApplication.instance.applicationContext.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    private fun checkEmulator(): Boolean {
        // A match on any single check is enough.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk" == Build.PRODUCT
    }
}
