/*
 * Checks the ways a returning user signs in on a simulated phone: returningPinUser seeds the
 * preferences and a users row for user 100001 before launch, and each test then goes from the main
 * screen's sign-in button to PIN entry, fingerprint or the ESIA web page. Results are read from
 * the activity on top, the latest toast, the preferences and the database, which PhoneTestBase
 * empties before every test.
 */
package com.ru.autoins

import android.view.View
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.pin.EnterPinActivity
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.profile.ProfileActivity
import com.ru.autoins.repository.AuthRepository
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SignInTest : PhoneTestBase() {

    /** A phone where user 100001 signed in [daysAgo] days ago and set the PIN 1234. */
    private fun returningPinUser(daysAgo: Int = 3, fingerprint: Boolean = false): Phone {
        val phone = Phone()
        if (fingerprint) phone.device("fingerprint")
        phone.pref(AppPreferences.TERMS_ACCEPTED, true)
        phone.pref(AppPreferences.USE_PIN_CODE, true)
        phone.pref(AppPreferences.USER_CODE_KEY, "5f1e0c2a")
        // Sign-in time in milliseconds: the default 3 days gives now minus 259_200_000; the L
        // suffix keeps the product a Long, since 31 days, 2_678_400_000 ms, would overflow Int.
        phone.pref(AppPreferences.USER_CODE_CREATION_DATE_KEY, System.currentTimeMillis() - daysAgo * 86_400_000L)
        phone.pref("com.rsa.AppPreferences.currentUserId", "100001")
        // Stored through SetupPinActivity.encodePin, in the form the PIN screen compares against.
        phone.pref(AppPreferences.PIN_CODE_KEY, SetupPinActivity.encodePin("1234"))
        if (fingerprint) phone.pref("use_fingerprint_login", true)
        phone.sql("INSERT INTO users (name, id) VALUES ('', '100001')")
        // Launch comes last, so the app starts already seeing every preference and row above.
        phone.launch()
        return phone
    }

    /**
     * Used both to sign in and for each of the two entries when setting up a PIN.
     */
    private fun Phone.enterPin(pin: String) {
        type("pinInput", pin)
        tap("pinConfirmButton")
    }

    @Test
    fun returningUserIsRefusedAWrongPinAndSignsInWithTheRightOne() {
        val phone = returningPinUser()
        phone.tap("sign_in_button")
        // A wrong PIN keeps EnterPinActivity on top and shows a toast.
        phone.enterPin("0000")
        assertTrue(phone.top is EnterPinActivity)
        assertEquals("Неверный PIN-код", ShadowToast.getTextOfLatestToast())
        phone.enterPin("1234")
        assertTrue(phone.top is ProfileActivity)
    }

    @Test
    fun fingerprintCountsAsTheRightPin() {
        val phone = returningPinUser(fingerprint = true)
        phone.tap("sign_in_button")
        // A failed fingerprint leaves the PIN screen open; only a matching one passes.
        phone.fingerprint(false)
        assertTrue(phone.top is EnterPinActivity)
        phone.fingerprint(true)
        assertTrue(phone.top is ProfileActivity)
    }

    @Test
    fun esiaSignInStoresTheUserAndLicenceAndAsksForTheNewPin() {
        val phone = returningPinUser()
        phone.tap("sign_in_button")
        phone.tap("esiaButton")
        // The ESIA page with this name accepts the sign-in and leads to setting a new PIN.
        phone.web("Петрова")
        assertTrue(phone.top is SetupPinActivity)
        // Two PINs that differ are refused and the setup starts over.
        phone.enterPin("5678")
        phone.enterPin("5679")
        assertEquals("PIN-коды не совпадают. Попробуйте ещё раз", ShadowToast.getTextOfLatestToast())
        assertTrue(phone.screenText().contains("Придумайте PIN-код"))
        phone.enterPin("5678")
        phone.enterPin("5678")
        // After setup the new PIN is asked for once more, with the ESIA button hidden.
        assertTrue(phone.top is EnterPinActivity)
        assertFalse(phone.top!!.findViewById<View>(R.id.esiaButton).isShown)
        phone.enterPin("5678")
        assertTrue(phone.top is ProfileActivity)

        // The ESIA user 100002 replaces 100001 as current user, and its licence row holds the
        // series, number and issue date asserted below.
        assertEquals("100002", AppPreferences.currentUserId)
        assertTrue(AppPreferences.store.getBoolean(AppPreferences.USE_PIN_CODE, false))
        val licence = runBlocking(Dispatchers.IO) { RsaApplication.db.drivingLicenseDao().getDrivingLicenseForUserAsync("100002") }!!
        assertEquals(listOf("50 21", "654321", "2021-03-15"), listOf(licence.series, licence.number, licence.issueDate))
    }

    @Test
    fun refusedEsiaSignInShowsItsMessageAndStoresNothing() {
        val phone = returningPinUser()
        phone.tap("sign_in_button")
        phone.tap("esiaButton")
        phone.web("Сидоров")
        // This name's page refuses the sign-in; its message is dismissed with the positive button.
        assertTrue(phone.screenText().contains("не является подтвержденной"))
        phone.dialog("positive")
        assertTrue(phone.top is MainActivity)
        assertNull(AuthRepository.userCode)
        assertEquals("100001", AppPreferences.currentUserId)
        assertNull(runBlocking(Dispatchers.IO) { RsaApplication.db.userDao().getUserAsync("100003") })
        assertFalse(phone.top!!.findViewById<View>(R.id.sign_in_button).isShown)
    }

    @Test
    fun aSignInOlderThanThirtyDaysOffersNoPinSignIn() {
        // 31 days is past the limit, while the default 3 in the other tests is within it.
        val phone = returningPinUser(daysAgo = 31)
        assertTrue(phone.top is MainActivity)
        assertFalse(phone.top!!.findViewById<View>(R.id.sign_in_button).isShown)
    }
}
