/*
 * Checks what the first launches show: the terms screen until accepted, the rooted-device notice
 * after it, and where the download button leads; each test builds a fresh Phone and reads the top
 * activity and the stored TERMS_ACCEPTED flag.
 */
package com.ru.autoins

import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : PhoneTestBase() {

    @Test
    fun firstLaunchShowsTheTermsDecliningClosesTheAppAcceptingShowsTheMainScreen() {
        val phone = Phone()
        phone.launch()
        assertTrue(phone.top is TermsAndConditionsActivity)
        phone.tap("declineButton")
        // Declining closes the app, so no activity is on top, and acceptance is not stored; the
        // next launch shows the terms again.
        assertNull(phone.top)
        assertFalse(AppPreferences.store.getBoolean(AppPreferences.TERMS_ACCEPTED, false))

        phone.launch()
        assertTrue(phone.top is TermsAndConditionsActivity)
        phone.tap("acceptButton")
        assertTrue(phone.top is MainActivity)
        assertTrue(AppPreferences.store.getBoolean(AppPreferences.TERMS_ACCEPTED, false))
        assertTrue(phone.find("rollout_download_app").isShown)

        // Once accepted, later launches go straight to MainActivity.
        phone.launch()
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun onARootedDeviceTheAgreementComesFirstThenTheRootNoticeClosesTheApp() {
        val phone = Phone()
        phone.device("rooted")
        phone.launch()
        assertTrue(phone.top is TermsAndConditionsActivity)
        // The rooted-device check comes only after the terms are accepted.
        phone.tap("acceptButton")
        assertTrue(phone.top is RootedDeviceActivity)
        phone.tap("closeButton")
        assertNull(phone.top)
    }

    @Test
    fun downloadButtonOpensTheStoreOrWithoutAStoreTheWebPage() {
        val phone = Phone()
        phone.pref(AppPreferences.TERMS_ACCEPTED, true)
        phone.launch()
        phone.tap("rollout_download_app")
        assertEquals("market://details?id=com.ru.autoins.rollout", phone.pendingIntent!!.dataString)
        phone.leave()

        // Without a store app the button falls back to the web page of the same app id.
        phone.device("nostore")
        phone.tap("rollout_download_app")
        assertEquals("https://play.google.com/store/apps/details?id=com.ru.autoins.rollout&hl=ru&gl=US", phone.pendingIntent!!.dataString)
    }
}
