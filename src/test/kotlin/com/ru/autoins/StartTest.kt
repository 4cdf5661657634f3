package com.ru.autoins

import android.app.Activity
import android.widget.Button
import com.ru.autoins.utility.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class StartTest : PhoneTestBase() {

    @Test
    fun firstLaunchShowsTheTermsAndAcceptingThemShowsTheMainScreen() {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val termsIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(TermsAndConditionsActivity::class.java.name, termsIntent.intent.component!!.className)

        val terms = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, termsIntent.intent).setup().get()
        terms.findViewById<Button>(R.id.declineButton)
        terms.findViewById<Button>(R.id.acceptButton).performClick()
        assertTrue(terms.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
        assertTrue(AppPreferences.store.getBoolean(AppPreferences.TERMS_ACCEPTED, false))

        shadowOf(main).receiveResult(termsIntent.intent, Activity.RESULT_OK, null)
        assertFalse(main.isFinishing)
    }
}
