/*
 * Checks that AuthRepository's user code expires after thirty days and that
 * DrivingLicenseRepository creates a licence on first lookup, reading results back through
 * AppPreferences and the licence DAO.
 */
package com.ru.autoins.repository

import com.ru.autoins.PhoneTestBase
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AuthAndLicenseTest : PhoneTestBase() {

    @Test
    fun userCodeExpiresAfterThirtyDaysAndClearsSignIn() {
        AuthRepository.setUserCode("code-1")
        AppPreferences[true] = AppPreferences.USE_PIN_CODE
        AppPreferences.setUseFingerprint(true)
        assertEquals("code-1", AuthRepository.userCode)

        // The creation date is back-dated first one minute inside this span, then one millisecond
        // outside it.
        val thirtyDays = 30L * 24 * 60 * 60 * 1000
        AppPreferences[System.currentTimeMillis() - thirtyDays + 60_000] = AppPreferences.USER_CODE_CREATION_DATE_KEY
        assertEquals("code-1", AuthRepository.userCode)

        AppPreferences[System.currentTimeMillis() - thirtyDays - 1] = AppPreferences.USER_CODE_CREATION_DATE_KEY
        // Reading an expired code returns null and also clears the stored code, the PIN flag and
        // fingerprint use.
        assertNull(AuthRepository.userCode)
        assertFalse(AppPreferences.store.contains(AppPreferences.USER_CODE_KEY))
        assertFalse(AppPreferences.store.getBoolean(AppPreferences.USE_PIN_CODE, false))
        assertFalse(AppPreferences.fingerprintIsConfigured())
    }

    @Test
    fun drivingLicenseIsCreatedOnFirstLookup() = runBlocking {
        // A null user gets no licence; a user id gets a new row with empty fields.
        assertNull(DrivingLicenseRepository.getDrivingLicenseForUserAsync(null))
        val created = DrivingLicenseRepository.getDrivingLicenseForUserAsync("100001")!!
        assertEquals("100001", created.userId)
        assertNull(created.series)

        val again = DrivingLicenseRepository.getDrivingLicenseForUserAsync("100001")!!
        // The second lookup reuses the existing row, so the table still holds one licence.
        assertEquals(1, RsaApplication.db.drivingLicenseDao().getAllAsync().size)
        assertEquals("100001", again.userId)
    }
}
