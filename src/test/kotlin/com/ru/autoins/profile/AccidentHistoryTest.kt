/*
 * Drives the profile's accident history on a simulated phone. Accidents are written straight into
 * the database for user 100001, then history signs in with the PIN and opens the list. Each test
 * reads the screen as text, taps, swipes and drags it, and checks both what shows and what the
 * database keeps. rows cuts the screen text down to headers, titles and addresses, so the grouping
 * compares as a list. The AppCrashes rule fails a test that let an exception reach the default
 * handler, and the last test reads the adapter's private list by reflection instead of the screen.
 */
package com.ru.autoins.profile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageButton
import android.widget.TextView
import com.ru.autoins.LogActivity
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.adapters.HeaderRowType
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.model.Accident
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.Photo
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.osmdroid.views.overlay.Marker
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class AccidentHistoryTest : PhoneTestBase() {

    @get:Rule
    val crashes = AppCrashes()

    /**
     * Every detail field is filled, so the details screen can be checked field by field; isSent
     * places it under "Отправлено".
     */
    private val sent = Accident(
        date = "2026-03-02 14:35:00", userId = "100001", number = "4815162342", address = "Москва, Тверская улица, 7",
        isSent = true, lat = 55.7579, lon = 37.611, firstParticipantPolicyTitle = "ХХХ 0123456789",
        secondParticipantPolicySerial = "МММ", secondParticipantPolicyNumber = "1234567890", comment = "Задел на перестроении",
        firstParticipantVehicleType = "1", secondParticipantVehicleType = "2", editAddress = "Тверская ул., 7",
        isRequestedForUpload = true, drivingLicenseTitle = "77 16 123456"
    )
    /**
     * Neither sent nor a draft, so it is grouped under "Не отправлено"; the draft below goes under
     * "Черновики".
     */
    private val unsent = Accident(date = "2026-03-10 09:10:00", userId = "100001", editAddress = "Ленинский пр., 30", isRequestedForUpload = true)
    private val draft = Accident(date = "2026-03-12 18:00:00", userId = "100001", editAddress = "Арбат, 1", isDraft = true)

    /**
     * Each accident gets back the id the insert returned, so later assertions can compare ids with
     * what the database and screens hold.
     */
    private fun insert(vararg accidents: Accident) = runBlocking(Dispatchers.IO) {
        accidents.forEach { it.id = RsaApplication.db.accidentDao().insert(it).toInt() }
    }

    /**
     * The tests expect the ids in insertion order, for example sent before unsent.
     */
    private fun storedIds() = runBlocking(Dispatchers.IO) { RsaApplication.db.accidentDao().getAll("100001").map { it.id } }

    /** User 100001, signed in with the PIN on a phone holding these accidents, looking at the history. */
    private fun history(vararg accidents: Accident): Phone {
        // The accidents are stored before the app launches, so the history reads them when it
        // opens.
        insert(*accidents)
        val phone = Phone()
        // The preferences put the phone in the state of a returning user with PIN 1234, kept in
        // the encoded form SetupPinActivity.encodePin gives, so the typed 1234 matches.
        phone.pref(AppPreferences.TERMS_ACCEPTED, true)
        phone.pref(AppPreferences.USE_PIN_CODE, true)
        phone.pref(AppPreferences.USER_CODE_KEY, "5f1e0c2a")
        phone.pref(AppPreferences.USER_CODE_CREATION_DATE_KEY, System.currentTimeMillis() - 86_400_000L)
        phone.pref("com.rsa.AppPreferences.currentUserId", "100001")
        phone.pref(AppPreferences.PIN_CODE_KEY, SetupPinActivity.encodePin("1234"))
        phone.sql("INSERT INTO users (name, id) VALUES ('', '100001')")
        phone.launch()
        // Sign-in, PIN entry and then the history item, in the order the user goes through them.
        phone.tap("sign_in_button")
        phone.type("pinInput", "1234")
        phone.tap("pinConfirmButton")
        phone.tap("history_crash_car")
        return phone
    }

    /** The history's rows as the user reads them: headers, then each card's title and address. */
    private fun Phone.rows(): List<String> = screenText().lines()
        .filter { it.startsWith("[policesHeader]") || it.startsWith("[title]") || it.startsWith("[address]") }
        .map { it.substringAfter("] ") }

    @Test
    fun historyGroupsTheAccidentsASentOneOpensItsDetailsAnUnsentOneResumesItsRegistration() {
        val phone = history(sent, unsent, draft)
        // Traced: not-sent group first, cards without a number titled "ДТП отправляется", the sent
        // card titled by its number, drafts last, each card followed by its editAddress.
        assertEquals(
            listOf("Не отправлено", "ДТП отправляется", "Ленинский пр., 30", "Отправлено", "ДТП № 4815162342", "Тверская ул., 7",
                "Черновики", "ДТП отправляется", "Арбат, 1"),
            phone.rows()
        )
        phone.tapText("ДТП № 4815162342")
        // A sent card opens an AccidentDetailsFragment inside ProfileActivity holding exactly that
        // accident.
        assertEquals(sent, (phone.top as ProfileActivity).supportFragmentManager.fragments.filterIsInstance<AccidentDetailsFragment>().single().accident)
        phone.back()
        phone.tapText("Ленинский пр., 30")
        // An unsent card instead resumes registration: AccidentActivity flagged as continuing an
        // existing accident, with that accident made active in the repository.
        assertTrue(phone.top is AccidentActivity)
        assertTrue(phone.top!!.intent.getBooleanExtra("isForExistingAccidentKey", false))
        assertEquals(unsent.id, AccidentRepository.activeAccident?.id)
    }

    @Test
    fun aSwipedAccidentIsDeletedOnceConfirmedAndTheCheckedOnesByTheDeleteButton() {
        val phone = history(sent, unsent, draft)
        // Position 5 counts the headers: header, unsent, header, sent, header, draft, so the draft
        // is swiped; declining keeps all three.
        phone.swipe("accidentList", 5)
        phone.dialog("negative")
        assertEquals(3, storedIds().size)
        phone.swipe("accidentList", 5)
        phone.dialog("positive")
        // Gives the deletion time to reach the database before the ids are read.
        phone.wait(0.5)
        assertEquals(listOf(sent.id, unsent.id), storedIds())
        phone.back()
        // The history is rebuilt on reopening; with no drafts left the empty group gets no header.
        phone.tap("history_crash_car")
        assertFalse(phone.rows().contains("Черновики"))

        // A long press starts choosing; the trash item gives way to decline and the delete button.
        phone.hold("card")
        assertFalse(phone.screenText().contains("[trash]"))
        phone.tap("checkBox", 1)
        phone.tap("delete")
        // The confirmation states how many records are checked, here one.
        assertTrue(phone.screenText().contains("Вы уверены, что хотите удалить 1 запись о ДТП?"))
        phone.dialog("positive")
        phone.wait(0.5)
        assertEquals(listOf(sent.id), storedIds())
        assertEquals(listOf("Отправлено", "ДТП № 4815162342", "Тверская ул., 7"), phone.rows())
        // After the deletion, choosing ends and the checkboxes leave the cards.
        assertFalse(phone.screenText().contains("[checkBox]"))
    }

    @Test
    fun detailsShowTheAccidentItsMapAndItsPhotos() {
        // A 40 by 30 JPEG is written first; the photo row below ties its path to the sent
        // accident's GENERAL_PERSPECTIVES section by ordinal.
        val photoFile = File(RuntimeEnvironment.getApplication().filesDir, "general0.jpg")
        photoFile.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        insert(sent)
        runBlocking(Dispatchers.IO) {
            RsaApplication.db.photoDao().insert(Photo(sent.id!!, AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, photoFile.path, 0, 1, null, "", ""))
        }
        // Nothing is passed: sent had to be inserted earlier because the photo row needs its id.
        val phone = history()
        phone.tapText("ДТП № 4815162342")
        // The phone turned: the details are made anew with the same accident.
        phone.rotate()
        phone.wait(1.0)
        val text = phone.screenText()
        // Worked mappings: vehicle types "1" and "2" read as the two type names, the date loses
        // its seconds, and the second participant's series and number are joined by a space.
        listOf("ДТП № 4815162342", "2026-03-02 14:35", "Москва, Тверская улица, 7", "Тверская ул., 7", "Задел на перестроении",
            "Легковой автомобиль", "Иное транспортное средство", "ХХХ 0123456789", "МММ 1234567890", "77 16 123456")
            .forEach { assertTrue("$it in\n$text", text.contains(it)) }
        val details = (phone.top as ProfileActivity).supportFragmentManager.fragments.filterIsInstance<AccidentDetailsFragment>().single()
        // The map opens centred on the accident's stored coordinates.
        assertEquals(55.7579, details.mapView.mapCenter.latitude, 1e-4)
        assertEquals(37.611, details.mapView.mapCenter.longitude, 1e-4)

        // The map tells its listener when it is moved: then the accident's marker shows.
        phone.drag("mapView", 0.5f, 0.5f, 0.4f, 0.5f)
        // The marker sits on the accident's own coordinates, not on the dragged centre.
        val marker = details.mapView.overlays.filterIsInstance<Marker>().first()
        assertEquals(55.7579, marker.position.latitude, 1e-6)
        assertEquals(37.611, marker.position.longitude, 1e-6)

        phone.tap("general_angels")
        phone.wait(1.0)
        // The slot with a photo shows it, fitted to the button; the others stay empty.
        val first = phone.find("first_button_general") as ImageButton
        // The 40 pixel photo is scaled to the button's width.
        assertEquals(first.width, (first.drawable as BitmapDrawable).bitmap.width)
        assertNull((phone.find("second_button_general") as ImageButton).drawable)
        phone.tap("first_button_general")
        assertTrue(phone.top is CameraActivity)
        // A filled slot opens CameraActivity with hide_retake set, and the coordinates read
        // 55.7579 as "55,757900N": six decimals, a comma and the hemisphere letter.
        assertTrue(phone.top!!.intent.getBooleanExtra("hide_retake", false))
        assertEquals("55,757900N 37,611000E", (phone.find("coordinates") as TextView).text.toString())
    }

    @Test
    fun detailsLeftBeforeTheirLookupsEndDoNotCrash() {
        // Each screen is left at once while its lookups may still run; the test passes when
        // nothing crashed and the list is intact.
        val phone = history(sent)
        phone.tapText("ДТП № 4815162342")
        phone.tap("general_angels")
        phone.tapNow("first_button_general")
        phone.backNow()
        phone.tapNow("card")
        phone.backNow()
        assertEquals(listOf("Отправлено", "ДТП № 4815162342", "Тверская ул., 7"), phone.rows())
    }

    @Test
    fun checkedAccidentsKeepTheirMarksWhenTheListScrolls() {
        // Twenty copies of sent, differing only in number and address, make the list long enough
        // to scroll.
        val phone = history(*Array(20) { sent.copy(number = "10000$it", editAddress = "Адрес $it") })
        // A long press starts choosing; the first visible checkbox is checked.
        phone.hold("card")
        phone.tap("checkBox")
        // Rows scrolled in take the cards of rows scrolled out: only the checked row shows its mark.
        repeat(2) {
            phone.drag("accidentList", 0.5f, 0.9f, 0.5f, 0.1f)
            // Two screens down, the recycled cards must not carry the checked mark.
            assertFalse(phone.screenText(), phone.screenText().contains("(on)"))
        }
        repeat(2) { phone.drag("accidentList", 0.5f, 0.1f, 0.5f, 0.9f) }
        // Back at the top, the checked card shows its mark again.
        assertTrue(phone.screenText().contains("(on)"))
    }

    @Test
    fun theTrashItemOpensTheLogOfThisProcessWhichIsSharedAsLogZip() {
        val phone = history(sent, unsent)
        phone.tap("trash")
        assertTrue(phone.top is LogActivity)
        val log = (phone.find("textView") as TextView).text.toString()
        val lines = log.lines().filter { it.isNotEmpty() }
        // The log is read only after the app has initialised its time source, so that line is
        // expected.
        assertTrue(lines.any { it.endsWith("TrueTime has been initialized") })
        // Every non-empty line carries the phone's process id, so only this process's lines are
        // shown.
        assertTrue(lines.all { it.contains(" ${Phone.PID} ") })

        phone.tap("share")
        // Handed to the other app through the app's FileProvider, as Android 7 and later require.
        val shared = phone.pendingIntent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI ending in log.zip.
        assertEquals("content" to "log.zip", shared.scheme to shared.lastPathSegment)
        ZipInputStream(phone.app.contentResolver.openInputStream(shared)).use { zip ->
            zip.nextEntry
            // The first zip entry holds the shown log followed by one newline.
            assertEquals(log + "\n", zip.bufferedReader().readText())
        }
    }

    /**
     * Reads the adapter's private accidents list: header rows give their text, accident rows their
     * editAddress.
     */
    private fun AccidentAdapter.rows(): List<String?> =
        (AccidentAdapter::class.java.getDeclaredField("accidents").apply { isAccessible = true }.get(this) as List<*>)
            .map { if (it is HeaderRowType) it.text else (it as AccidentRowType).accident!!.editAddress }

    @Test
    fun adapterGroupsNotSentSentAndDraftsAndLeavesOutEmptyGroups() {
        // The adapter starts with an empty list; updateList replaces it.
        val adapter = AccidentAdapter(RuntimeEnvironment.getApplication(), ArrayList())
        val sentDraft = Accident(userId = "100001", editAddress = "sent draft", isSent = true, isDraft = true)
        adapter.updateList(listOf(draft, sent, sentDraft, unsent))
        // Traced from input draft, sent, sentDraft, unsent: not sent, then sent, then drafts, a
        // sent draft counting as a draft, with input order kept inside a group.
        assertEquals(listOf("Не отправлено", "Ленинский пр., 30", "Отправлено", "Тверская ул., 7", "Черновики", "Арбат, 1", "sent draft"), adapter.rows())

        adapter.updateList(listOf(sent))
        // Groups left without accidents get no header, and an empty input gives zero items.
        assertEquals(listOf("Отправлено", "Тверская ул., 7"), adapter.rows())
        adapter.updateList(emptyList())
        assertEquals(0, adapter.itemCount)
    }
}
