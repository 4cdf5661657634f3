/*
 * Each test starts signed in as user 100001 through signedInUser, then drives the registration
 * with helpers: startRegistration passes the preconditions, toPhotoStep reaches the photo step,
 * photo takes and accepts a picture, and storedPhoto adds photos straight through
 * AccidentRepository to reach the limits quickly. Server answers and database writes arrive
 * asynchronously, so checks go through eventually, which retries for up to 20 s of phone time.
 * Outcomes are read from the screen text, the database on Dispatchers.IO, AccidentRepository's
 * active accident, and the accidents and files the test server recorded.
 */
package com.ru.autoins.accidents

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.car_details.PhotoRequirementsActivity
import com.ru.autoins.model.Accident
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_DETAILS
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_NUMBER
import com.ru.autoins.model.AccidentInfoSection.GENERAL_PERSPECTIVES
import com.ru.autoins.model.AccidentInfoSection.OTHER
import com.ru.autoins.model.AccidentInfoSection.SECOND_PARTICIPANT_NUMBER
import com.ru.autoins.model.Photo
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.profile.backNow
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The registration of an accident as the profile starts it: AccidentActivity's steps, the camera,
 * the car scheme and list, and the sending to the server stand-in.
 */
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class AccidentRegistrationTest : PhoneTestBase() {

    /**
     * Set anew in signedInUser before each test; the helpers below drive this phone.
     */
    private lateinit var phone: Phone

    /**
     * Labels as the vehicle-type spinners list them; select picks the entry with this text.
     */
    private val car = "Легковой автомобиль"
    private val otherVehicle = "Иное транспортное средство"

    /** A phone on which user 100001 signed in before, with a driving licence and a saved policy. */
    @Before
    fun signedInUser() {
        // FileProvider keeps the file roots of the first test's Application: dropped, as on a new install.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        phone = Phone()
        // The app's preferences object outlives each test's Application: written through it.
        AppPreferences.store.edit()
            .putBoolean("didAcceptTermsKey", true)
            .putBoolean("use_pin_code_login", true)
            .putString("encoded_pin", "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4")
            .putString("com.rsa.AuthRepository.USER_CODE_KEY", "code-100001")
            .putLong("com.rsa.AuthRepository.USER_CODE_CREATION_DATE_KEY", System.currentTimeMillis())
            .putString("com.rsa.AppPreferences.currentUserId", "100001")
            .commit()
        // Rows for the signed-in user: a name, a driving licence and one active policy whose name,
        // serial and number form the spinner label "Моя машина - МММ 1234567890" chosen later.
        phone.sql("INSERT INTO users (name, id) VALUES ('Иванов Иван Иванович', '100001')")
        phone.sql("INSERT INTO driving_licenses (series, number, issueDate, expiryDate, userId) VALUES ('77 16', '123456', '2016-05-20', '2036-05-20', '100001')")
        phone.sql(
            "INSERT INTO policies (policySerialKey, policyNumberKey, insurerName, policyStateSecret, dateCreate, dateActionBeg, dateActionEnd, " +
                "policyId, policyState, userId, policyName, isForFirstParticipant, isDisagreeWithVIN, isDisagreeWithBodyNumber, " +
                "isDisagreeWithChassis, isDisagreeWithLicensePlate) VALUES ('МММ', '1234567890', 'Условный Полис', 0, '2026-02-10', " +
                "'2026-02-12', '2027-12-31', '5000002', 'ACTIVE', '100001', 'Моя машина', 1, 0, 0, 0, 0)"
        )
        // Launches with that state and signs in through the PIN screen, so each test begins signed
        // in as 100001.
        phone.launch()
        phone.tap("sign_in_button")
        phone.type("pinInput", "1234")
        phone.tap("pinConfirmButton")
    }

    private fun screen() = phone.screenText()

    /** Lets the phone run until the action succeeds (a server's answer arrived), for up to 20 s. */
    private fun eventually(action: () -> Unit) {
        // 40 tries with 0.5 s of phone time between them give about 20 s; catching Throwable also
        // takes failed assertions, and return leaves eventually on the first success.
        repeat(40) {
            try {
                return action()
            } catch (e: Throwable) {
                phone.wait(0.5)
            }
        }
        // A last try outside the catch, so a still failing assertion ends the test with its own
        // message.
        action()
    }

    /**
     * The failure message carries the whole screen text, to show what was there instead.
     */
    private fun waitFor(text: String) = eventually { assertTrue("\"$text\" is not shown:\n${screen()}", screen().contains(text)) }

    /** The camera takes the picture and the user accepts it in the preview. */
    private fun photo() {
        // Counts the active accident's photos first, so the wait below knows when the new one is
        // stored.
        val stored = allPhotos()
        phone.camera()
        phone.tap("done")
        // The photo step stores it and then refreshes its sections.
        eventually { assertTrue(allPhotos() > stored) }
        // Extra time for the section refresh that follows the store.
        phone.wait(0.5)
    }

    private fun allPhotos() = runBlocking(Dispatchers.IO) { AccidentRepository.getActiveAccidentPhotosAsync().size }

    private fun startRegistration() {
        // The main screen's accident button, then the precondition step, whose permission request
        // is granted; AccidentActivity may open only after that, hence the wait.
        phone.tap("navigation_crash_car")
        phone.tap("nextStepButton")
        phone.permissions(true)
        eventually { assertTrue(phone.top is AccidentActivity) }
    }

    /** From the rules to the photo step, with both vehicles of the car type and no policies. */
    private fun toPhotoStep() {
        startRegistration()
        // Rules step, then its confirming dialog; on the participants step spinners 1 and 3 take
        // the vehicle types, while spinner 2, the first participant's policy, is left unchosen.
        phone.tap("nextStepButton")
        phone.dialog("positive")
        phone.select("spinner", car, 1)
        phone.select("spinner", car, 3)
        phone.tap("nextStepButton")
    }

    private fun db() = RsaApplication.db

    /**
     * Photos of one section of the active accident; sections are stored by enum ordinal, so the
     * order of AccidentInfoSection's values matters here.
     */
    private fun photos(section: AccidentInfoSection): List<Photo> = runBlocking(Dispatchers.IO) {
        db().photoDao().getPhotosAsync(AccidentRepository.activeAccident!!.id!!, section.ordinal)
    }

    private fun accidents(): List<Accident> = runBlocking(Dispatchers.IO) { db().accidentDao().getAllAsync("100001") }

    /**
     * Counter that gives each stored picture its own file name.
     */
    private var shots = 0

    /** A photo stored as the photo step stores one, in a real picture file. */
    private fun storedPhoto(section: AccidentInfoSection, index: Int, partListIndex: Int? = null) = runBlocking(Dispatchers.IO) {
        // Writes a 40×30 JPEG at quality 90 into the app's external files folder, so the photo has
        // a real file behind it, then adds it through AccidentRepository at the given section and
        // index.
        val file = File(phone.app.getExternalFilesDir(null), "stored${shots++}.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        AccidentRepository.addPhotoAsync(PhotoInfo(section = section.ordinal, indexInSection = index, filePath = file.path, partListIndex = partListIndex))
    }

    /**
     * Item count of the adapter of a list inside a block; when both ids are the same, findViewById
     * returns the block itself.
     */
    private fun items(blockId: Int, listId: Int): Int =
        phone.top!!.findViewById<View>(blockId).findViewById<RecyclerView>(listId).adapter!!.itemCount

    /**
     * Reads a string at a key path, e.g. text("participant1", "policy", "policyId") reads
     * participant1.policy.policyId; every key but the last must name an object, and a missing or
     * JSON null last value gives null.
     */
    private fun JsonObject.text(vararg path: String): String? {
        var node: JsonObject = this
        path.dropLast(1).forEach { node = node.getAsJsonObject(it) }
        return node.get(path.last())?.takeUnless { it.isJsonNull }?.asString
    }

    @Test
    fun registeringAnAccidentSendsEveryPhotoAndShowsItsNumber() {
        // The server's count before this test, as other tests of the class may already have sent
        // accidents to the same server.
        val accepted = server.accidents.size
        startRegistration()
        // Location set before the precondition step; the payload later carries its latitude as
        // "55,755800N": six decimals, a comma separator and the hemisphere letter.
        phone.location(55.7558, 37.6173)
        phone.tap("nextStepButton")
        phone.dialog("positive")

        phone.select("spinner", car, 1)
        // Participant 1 takes the saved active policy; participant 2's policy is added by series
        // ХХХ and number 0123456789, checked, and later sent with policyId 5000001.
        phone.select("spinner", "Моя машина - МММ 1234567890", 2)
        phone.select("spinner", car, 3)
        phone.tap("addPolicyButton")
        // The series list is filled by a server answer, so selecting is retried until ХХХ is
        // there.
        eventually { phone.select("spinner", "ХХХ") }
        phone.type("description", "0123456789")
        phone.tap("checkPolicy")
        waitFor("Все верно")
        phone.tap("saveButton")
        waitFor("ХХХ 0123456789")
        phone.tap("nextStepButton")

        // Eight photos in all: each participant's number photo, a damage photo of each, one other
        // photo with a comment, and the three general views.
        phone.tap("first_member")
        phone.tap("photo_button")
        photo()
        phone.tap("add_button")
        // Tap at half the width and 30% of the height of the car scheme; the part it picks is sent
        // as part 8.
        phone.tapAt("scheme", 0.5f, 0.3f)
        phone.dialog("positive")
        photo()
        phone.tap("second_member")
        phone.tap("photo_button", 2)
        photo()
        phone.tap("add_button", 3)
        // Participant 2's damaged part is chosen from the list instead, and sent as part 5.
        phone.tapText("Список")
        phone.tapText("5 — Правая передняя фара")
        photo()
        phone.tap("other")
        phone.tap("add_button", 5)
        photo()
        phone.type("comment", "Осколки фары на дороге")
        for (button in listOf("first_button_general", "second_button_general", "third_button_general")) {
            phone.tap(button)
            photo()
        }
        phone.tap("nextStepButton")

        waitFor("ДТП зарегистрировано")
        // single also asserts that exactly one accident was saved.
        val sent = accidents().single()
        assertTrue(sent.isSent)
        assertTrue(screen(), screen().contains("Номер ДТП: ${sent.number}"))
        assertEquals(accepted + 1, server.accidents.size)
        val payload = server.accidents.last()
        val photos = runBlocking(Dispatchers.IO) { db().photoDao().getPhotosAsync(sent.id!!) }
        assertEquals(8, photos.size)
        // Every photo id the payload names: the relative positions and the two number photos by
        // field, the damaged parts by value, as each entry maps part number to id, and the other
        // photos by key, as each entry maps id to comment.
        val ids = listOfNotNull(
            payload.text("dtpInfo", "photoRelativePosition1Id"), payload.text("dtpInfo", "photoRelativePosition2Id"),
            payload.text("dtpInfo", "photoRelativePosition3Id"), payload.text("participant1", "photoVINOrLPId"),
            payload.text("participant2", "photoVINOrLPId")
        ) + listOf("participant1", "participant2").flatMap { p ->
            payload.getAsJsonObject(p).getAsJsonArray("damagedPartList").flatMap { it.asJsonObject.entrySet().map { e -> e.value.asString } }
        } + payload.getAsJsonArray("otherPhotos").flatMap { it.asJsonObject.keySet() }
        // The ids sent must be exactly the stored photos' remote GUIDs, and each must be among the
        // files the server received.
        assertEquals(photos.map { it.remoteGuid }.toSet(), ids.toSet())
        assertTrue(server.uploadedFiles.keys.containsAll(ids))
        assertEquals("8", payload.getAsJsonObject("participant1").getAsJsonArray("damagedPartList")[0].asJsonObject.keySet().single())
        assertEquals("5", payload.getAsJsonObject("participant2").getAsJsonArray("damagedPartList")[0].asJsonObject.keySet().single())
        assertEquals("Осколки фары на дороге", payload.getAsJsonArray("otherPhotos")[0].asJsonObject.entrySet().single().value.asString)
        assertEquals("5000002", payload.text("participant1", "policy", "policyId"))
        assertEquals("5000001", payload.text("participant2", "policy", "policyId"))
        assertEquals("55,755800N", payload.text("dtpInfo", "DTPButtonClickGPSLat"))

        // After closing the result, the profile's accident history lists the number too.
        phone.dialog("positive")
        phone.tap("navigation_profile")
        phone.tap("history_crash_car")
        assertTrue(screen(), screen().contains("ДТП № ${sent.number}"))
    }

    @Test
    fun refusalsAndAnIncompleteAccidentAreShownAndNothingIsSent() {
        val app = phone.app
        phone.tap("navigation_crash_car")
        phone.tap("nextStepButton")
        // Refused permissions show the permissions precondition instead of opening
        // AccidentActivity.
        phone.permissions(false)
        assertTrue(screen(), screen().contains(app.getString(R.string.precondition_permissions)))
        phone.dialog("positive")
        phone.tap("nextStepButton")
        phone.permissions(true)
        eventually { assertTrue(phone.top is AccidentActivity) }
        // Back to the main screen, to check the location precondition the same way.
        phone.back()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(false)
        phone.tap("nextStepButton")
        assertTrue(screen(), screen().contains(app.getString(R.string.precondition_location)))
        phone.dialog("positive")
        shadowOf(locationManager).setLocationEnabled(true)

        // Counts before the incomplete attempt, to prove below that nothing was uploaded or sent.
        val uploads = server.uploadedFiles.size
        val accepted = server.accidents.size
        phone.tap("nextStepButton")
        eventually { assertTrue(phone.top is AccidentActivity) }
        phone.tap("nextStepButton")
        phone.dialog("positive")
        phone.select("spinner", car, 1)
        phone.select("spinner", car, 3)
        phone.tap("nextStepButton")
        // Only the first participant's number photo is taken, so the checklist names everything
        // else.
        phone.tap("first_member")
        phone.tap("photo_button")
        photo()
        phone.tap("nextStepButton")
        waitFor(app.getString(R.string.accident_not_complete_title))
        val shown = screen()
        for (missing in listOf("Полис ОСАГО первого участника", "Полис ОСАГО второго участника", "Все три фото общих ракурсов",
                "Фото Гос. номера/VIN кода второго участника", "Фото поврежденной детали любого участника ДТП")) {
            assertTrue(shown, shown.contains("• $missing"))
        }
        // The item already done is not listed.
        assertFalse(shown, shown.contains("• Фото Гос. номера/VIN кода первого участника"))
        phone.dialog("positive")
        // Dismissing keeps the registration open and the accident not requested for upload.
        phone.wait(1.0)
        assertTrue(phone.top is AccidentActivity)
        assertFalse(AccidentRepository.activeAccident!!.isRequestedForUpload)
        assertEquals(uploads, server.uploadedFiles.size)
        assertEquals(accepted, server.accidents.size)
    }

    @Test
    fun thePhotoStepKeepsCommentedPhotosAndStopsOfferingSlotsAtTheLimits() {
        // The comment typed under the other photo is saved on that photo, whose file stays on
        // disk.
        toPhotoStep()
        phone.tap("other")
        phone.tap("add_button")
        photo()
        phone.type("comment", "Знак")
        eventually { assertEquals("Знак", photos(OTHER).single().comment) }
        assertTrue(File(photos(OTHER).single().path).exists())

        // Twenty damage photos of participant A: A's list offers no more, B's still does.
        for (i in 0 until 20) storedPhoto(FIRST_PARTICIPANT_DETAILS, i)
        // A real photo is taken here so the photo step refreshes and shows the stored ones.
        phone.tap("first_button_general")
        photo()
        // A's block shows only its 20 photos, no empty slot; B's still shows one slot to add.
        eventually { assertEquals(20, items(R.id.first_detail, R.id.detailPhotos)) }
        assertEquals(1, items(R.id.second_detail, R.id.detailPhotos))

        // 3 general views + 20 + 25 other photos reach the 48 of the whole accident.
        for (i in 1 until 25) storedPhoto(OTHER, i)
        // After this refresh the other block lists 25: the photo from the start plus 24 stored
        // with indexes 1 to 24; the block itself is the list, hence the same id twice.
        phone.tap("second_button_general")
        photo()
        eventually { assertEquals(25, items(R.id.block_other, R.id.block_other)) }
        phone.tap("second_member")
        // Clicked directly: B's damage slot and A's number photo both open nothing, so no camera
        // intent is pending and the step stays.
        phone.top!!.findViewById<View>(R.id.second_detail).findViewById<View>(R.id.add_button).performClick()
        phone.top!!.findViewById<View>(R.id.first_detail).findViewById<View>(R.id.photo_button).performClick()
        phone.wait(1.0)
        assertTrue(phone.top is AccidentActivity)
        assertNull(phone.pendingIntent)
        // The general views are never refused.
        phone.tap("third_button_general")
        eventually { assertTrue(phone.top is CameraActivity) }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, phone.pendingIntent?.action)
    }

    @Test
    fun changingAVehicleTypeAsksAndYesRemovesItsDamagePhotos() {
        toPhotoStep()
        phone.tap("first_member")
        phone.tap("add_button")
        phone.tapText("Список")
        phone.tapText("1 — Передний бампер")
        photo()
        val damage = photos(FIRST_PARTICIPANT_DETAILS).single()
        // Back to the participants step, where the vehicle types are chosen.
        phone.back()

        phone.select("spinner", otherVehicle, 1)
        waitFor("При смене типа ТС будут удалены фото поврежденных деталей")
        // Declining keeps type "1", the damage photo and the spinner's old choice.
        phone.dialog("negative")
        assertEquals("1", AccidentRepository.firstParticipantVehicleType)
        assertEquals(1, photos(FIRST_PARTICIPANT_DETAILS).size)
        assertFalse(screen(), screen().contains(otherVehicle))

        phone.select("spinner", otherVehicle, 1)
        waitFor("При смене типа ТС")
        // Accepting sets type "2" and deletes both the damage photo rows and their files.
        phone.dialog("positive")
        assertEquals("2", AccidentRepository.firstParticipantVehicleType)
        eventually { assertEquals(0, photos(FIRST_PARTICIPANT_DETAILS).size) }
        assertFalse(File(damage.path).exists())

        // With the new type, adding a damage photo opens PhotoRequirementsActivity.
        phone.tap("nextStepButton")
        phone.tap("first_member")
        phone.tap("add_button")
        eventually { assertTrue(phone.top is PhotoRequirementsActivity) }
    }

    @Test
    fun aFailedUploadIsShownAndLeavesTheAccidentNotSent() {
        toPhotoStep()
        // Both policies and every required photo are set directly, so the accident is complete and
        // sending starts.
        runBlocking(Dispatchers.IO) {
            AccidentRepository.activeAccident!!.apply {
                firstParticipantPolicyId = "5000002"
                secondParticipantPolicyId = "5000001"
            }
            AccidentRepository.saveAsync()
        }
        for (i in 0..2) storedPhoto(GENERAL_PERSPECTIVES, i)
        storedPhoto(FIRST_PARTICIPANT_NUMBER, 0)
        storedPhoto(SECOND_PARTICIPANT_NUMBER, 0)
        storedPhoto(FIRST_PARTICIPANT_DETAILS, 0, partListIndex = 3)
        // The phone's storage lost a photo before the sending.
        File(photos(SECOND_PARTICIPANT_NUMBER).single().path).delete()
        val accepted = server.accidents.size

        phone.tap("nextStepButton")
        // The failure is shown; the accident stays requested for upload but not sent, has no
        // number, and the server accepted nothing.
        waitFor(phone.app.getString(R.string.accident_sending_failed))
        val accident = accidents().single()
        assertTrue(accident.isRequestedForUpload)
        assertFalse(accident.isSent)
        assertNull(accident.number)
        assertEquals(accepted, server.accidents.size)
        assertTrue(phone.top is AccidentActivity)
    }

    @Test
    fun eachStepMadeAnewWhenThePhoneTurnsStillLeadsOnAndBack() {
        startRegistration()
        // Rotation recreates the activity at each step; forward and back navigation must still
        // work and reach the incomplete-accident check at the end.
        phone.rotate()
        phone.tap("nextStepButton")
        phone.dialog("positive")
        phone.select("spinner", car, 1)
        phone.select("spinner", car, 3)
        phone.rotate()
        assertTrue(screen(), screen().contains("Участники ДТП"))
        phone.back()
        assertTrue(screen(), screen().contains("Правила оформления ДТП"))
        phone.tap("nextStepButton")
        phone.dialog("positive")
        phone.rotate()
        phone.tap("nextStepButton")
        phone.rotate()
        phone.back()
        assertTrue(screen(), screen().contains("Участники ДТП"))
        phone.tap("nextStepButton")
        phone.rotate()
        phone.tap("nextStepButton")
        waitFor(phone.app.getString(R.string.accident_not_complete_title))
    }

    @Test
    fun theCarDetailsMadeAnewWhenThePhoneTurnsKeepTheirListAndThePartChosen() {
        toPhotoStep()
        phone.tap("first_member")
        phone.tap("add_button")
        phone.rotate()
        phone.tapText("Список")
        phone.tapText("5 — Правая передняя фара")
        phone.camera(false)
        phone.tapText("Схема")
        phone.tapAt("scheme", 0.5f, 0.3f)
        phone.rotate()
        phone.dialog("positive")
        photo()
        // The part tapped on the scheme, stored as 8, replaces the list's choice despite both
        // rotations.
        assertEquals(8, photos(FIRST_PARTICIPANT_DETAILS).single().partListIndex)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    fun aTabletListsEveryCarPart() {
        toPhotoStep()
        phone.tap("first_member")
        phone.tap("add_button")
        // On this tablet configuration the part list holds 32 items.
        assertEquals(32, phone.top!!.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun theActivePolicyChosenIsStoredWhenAnInactiveOneIsListedBeforeIt() {
        // An expired policy of the same user, inserted with row id 0, before the active one is
        // chosen.
        phone.sql(
            "INSERT INTO policies (id, policySerialKey, policyNumberKey, insurerName, policyStateSecret, dateCreate, dateActionBeg, " +
                "dateActionEnd, policyId, policyState, userId, policyName, isForFirstParticipant, isDisagreeWithVIN, isDisagreeWithBodyNumber, " +
                "isDisagreeWithChassis, isDisagreeWithLicensePlate) VALUES (0, 'ККК', '1111111111', 'Условный Полис', 0, '2020-02-10', " +
                "'2020-02-12', '2021-12-31', '5000009', 'EXPIRED', '100001', 'Старая машина', 1, 0, 0, 0, 0)"
        )
        startRegistration()
        phone.tap("nextStepButton")
        phone.dialog("positive")
        phone.select("spinner", "Моя машина - МММ 1234567890", 2)
        // The id of the policy chosen, not of the expired one, must reach the accident.
        eventually { assertEquals("5000002", AccidentRepository.firstParticipantPolicyId) }
    }

    @Test
    fun aDamagePhotoTakenAgainKeepsItsOwnPartsPhotoTitle() {
        toPhotoStep()
        phone.tap("first_member")
        // Two damage photos with different parts, in slots 1 and 2.
        for ((slot, part) in listOf(1 to "1 — Передний бампер", 2 to "5 — Правая передняя фара")) {
            phone.tap("add_button", slot)
            phone.tapText("Список")
            phone.tapText(part)
            photo()
        }
        val first = photos(FIRST_PARTICIPANT_DETAILS).single { it.order == 1 }
        // Slot 2 again retakes the photo with order 1 without choosing a part; its file changes
        // but its title stays.
        phone.tap("add_button", 2)
        phone.camera()
        phone.tap("done")
        eventually { assertTrue(photos(FIRST_PARTICIPANT_DETAILS).single { it.order == 1 }.path != first.path) }
        assertEquals(first.photoDisclaimerTitle, photos(FIRST_PARTICIPANT_DETAILS).single { it.order == 1 }.photoDisclaimerTitle)
    }

    @Test
    fun leavingThePhotoStepBeforeAPhotoButtonIsAnsweredOpensNothing() {
        toPhotoStep()
        // The app's main thread crashing, which the phone's stand-in would only print.
        val thread = Thread.currentThread()
        // Kept and restored in finally, so the test's handler does not outlive it even if the
        // click throws.
        val handler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            phone.top!!.findViewById<View>(R.id.first_button_general).performClick()
            // The step is left at once, before the looper can hand the button's lookup its answer.
            phone.backNow()
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // No crash, the step left back to the participants, and no camera intent pending.
        assertNull(crash)
        assertTrue(screen(), screen().contains("Участники ДТП"))
        assertNull(phone.pendingIntent)
    }
}
