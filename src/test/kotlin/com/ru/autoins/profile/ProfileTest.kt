/*
 * Runs the signed-in profile on a simulated phone: the store link, help pages and start of a
 * registration, resuming an unfinished accident, the settings switches with their stored flags,
 * and editing the driving licence on a tablet. Each test signs in as user 100001 with PIN 1234
 * through signIn, then reads preferences and the database right after the taps to check what the
 * screens stored.
 */
package com.ru.autoins.profile

import android.Manifest
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.R
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.pin.EnterPinActivity
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class ProfileTest : PhoneTestBase() {

    @get:Rule
    val crashes = AppCrashes()

    private val phone by lazy { Phone() }

    private fun screen() = phone.screenText()

    @Test
    fun profileOpensTheStoreHelpAndTheRegistration() {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        phone.signIn()

        phone.tap("rollout_profile_download_app")
        // The download row hands a market link to another app; leave returns from it.
        assertEquals("market://details?id=com.ru.autoins.rollout", phone.pendingIntent!!.dataString)
        phone.leave()

        phone.tap("navigation_help")
        phone.tap("termsAndConditions")
        // The terms are shown as a web page from the app's assets.
        assertTrue(screen().contains("(web page file:///android_asset/user_agreement.html)"))
        assertTrue(screen().contains("Входя в приложение через портал «Госуслуги»"))
        phone.back()
        phone.tap("rules")
        assertTrue(screen().contains("Европротокол можно оформить, если:"))
        // Opened from help, the rules page offers no next step.
        assertFalse(screen().contains("[nextStepButton]"))
        phone.back()
        phone.tap("vinPhotoInfo")
        assertTrue(screen().contains("[vinInfo] VIN (идентификационный номер ТС)"))
        phone.tap("vinPhotoInfo")
        // The VIN info text is toggled by the same button.
        assertFalse(screen().contains("[vinInfo]"))

        phone.tap("navigation_crash_car")
        // The phone turned: the screen made anew still starts the registration.
        phone.rotate()
        phone.tap("nextStepButton")
        assertTrue(phone.top is AccidentActivity)
        // The registration's accident belongs to the signed-in user.
        assertEquals("100001", AccidentRepository.activeAccident!!.userId)
    }

    @Test
    fun lastIncompleteAccidentIsOfferedOnStart() {
        // An accident is stored, then the active one is cleared, so the offer must come from the
        // database at sign-in.
        val id = runBlocking { AccidentRepository.startAsync("100001"); AccidentRepository.activeAccident!!.id }
        AccidentRepository.activeAccident = null
        phone.signIn()
        assertTrue(screen().contains("У вас есть неоконченное оформление ДТП. Продолжить его?"))
        phone.dialog("positive")
        assertTrue((phone.top as AccidentActivity).intent.getBooleanExtra(AccidentActivity.IS_FOR_EXISTING_ACCIDENT_KEY, false))
        // Accepting resumes the same stored accident.
        assertEquals(id, AccidentRepository.activeAccident!!.id)
    }

    @Test
    fun settingsSwitchesKeepTheirFlags() {
        phone.device("fingerprint")
        val profile = phone.signIn(codeAgeDays = 10)
        // The settings row is hidden on purpose: its click opens the screen.
        profile.findViewById<View>(R.id.settings).performClick()
        phone.settle()
        // Worked number: a code made 10 days ago shows 20 days left, 30 in all.
        assertTrue(screen().contains("Дней до повторного входа через Госуслуги: 20"))

        phone.tap("swithButton", 1)
        // Turning fingerprint on is stored at once.
        assertTrue(AppPreferences.isFingerprintUsed())

        // PIN off asks for the PIN first; the right one turns PIN and fingerprint off.
        phone.tap("swithButton", 3)
        val enterPin = phone.top as EnterPinActivity
        // The PIN screen opens without its action buttons and without fingerprint.
        assertFalse(enterPin.intent.getBooleanExtra(EnterPinActivity.SHOW_ACTION_BUTTONS_KEY, true))
        assertFalse(enterPin.intent.getBooleanExtra(EnterPinActivity.USE_FINGERPRINT_KEY, true))
        phone.type("pinInput", "1234")
        phone.tap("pinConfirmButton")
        assertTrue(phone.top is ProfileActivity)
        assertFalse(AppPreferences.store.getBoolean(AppPreferences.USE_PIN_CODE, true))
        assertFalse(AppPreferences.isFingerprintUsed())
        // The fingerprint switch also shows unchecked.
        assertFalse((phone.find("swithButton", 1) as SwitchCompat).isChecked)

        // Fingerprint on while PIN is off sets up a PIN first; cancelled, PIN stays off.
        phone.tap("swithButton", 1)
        assertTrue(phone.top is SetupPinActivity)
        phone.back()
        assertFalse(AppPreferences.store.getBoolean(AppPreferences.USE_PIN_CODE, true))

        // PIN on sets up a new one.
        phone.tap("swithButton", 3)
        assertTrue(phone.top is SetupPinActivity)
        // The new PIN is typed twice, the second time as confirmation, and stored encoded.
        repeat(2) {
            phone.type("pinInput", "2468")
            phone.tap("pinConfirmButton")
        }
        assertTrue(AppPreferences.store.getBoolean(AppPreferences.USE_PIN_CODE, false))
        assertEquals(SetupPinActivity.encodePin("2468"), AppPreferences.store.getString(AppPreferences.PIN_CODE_KEY, null))

        // The backup switch stores its flag before it asks Google for Drive access.
        phone.find("swithButton", 2).performClick()
        assertTrue(AppPreferences.store.getBoolean(AppPreferences.ENABLE_BACKUP, false))
    }

    @Test
    fun driverLicenceIsEditedOnATablet() {
        // The tablet layout puts the licence beside the profile.
        phone.device("tablet")
        runBlocking(Dispatchers.IO) {
            RsaApplication.db.drivingLicenseDao().insertAsync(DrivingLicense("77 16", "123456", "2016-05-20", "2036-05-20", userId = "100001"))
        }
        val profile = phone.signIn()
        // showNext: the licence opens beside the profile.
        assertTrue(profile.findViewById<View>(R.id.detail_container).isShown)
        assertTrue(screen().contains("Данные из сервиса «Госуслуги»"))

        phone.tap("editButton")
        // Both fields are emptied before saving.
        phone.type("descriptionFirst", "")
        phone.type("descriptionSecond", "")
        phone.tap("saveButton")
        // Every empty field is marked at once; nothing is saved.
        assertNotNull((phone.find("descriptionFirst") as EditText).error)
        assertNotNull((phone.find("descriptionSecond") as EditText).error)
        // A refused save leaves the licence unchanged.
        assertFalse(licence().isUpdated())

        phone.type("descriptionFirst", "77АА")
        phone.type("descriptionSecond", "765432")
        // The emptied field leaves updatedExpiryDate null while the untouched issue date is copied
        // over.
        phone.type("descriptionSecond", "", 2)
        // The phone turned before saving: the edits and the licence stay.
        phone.rotate()
        phone.tap("saveButton")
        licence().apply {
            assertEquals("77АА" to "765432", updatedSeries to updatedNumber)
            assertEquals("2016-05-20", updatedIssueDate)
            assertNull(updatedExpiryDate)
        }
        // The data source line now reads as entered by hand.
        assertTrue(screen().contains("Данные, введённые вручную"))

        phone.tap("navigation_help")
        phone.tap("navigation_profile")
        // Leaving and returning to the profile shows the updated series and number.
        assertTrue(screen().contains("<765432>"))
        assertTrue(screen().contains("<77АА>"))
    }

    @Test
    fun driverLicenceLeftForItsEditBeforeItLoads() {
        val profile = phone.signIn()
        profile.findViewById<View>(R.id.driver_license_item).performClick()
        // The licence screen is shown at once, so edit is tapped before the licence has loaded.
        profile.supportFragmentManager.executePendingTransactions()
        phone.tapNow("editButton")
        phone.settle()
        // Editing still opens with its save button, and AppCrashes confirms nothing crashed.
        assertTrue(screen().contains("[saveButton]"))
    }

    /**
     * The non-null assertion makes a test fail when user 100001 has no licence stored.
     */
    private fun licence() = runBlocking(Dispatchers.IO) { RsaApplication.db.drivingLicenseDao().getDrivingLicenseForUserAsync("100001")!! }
}
