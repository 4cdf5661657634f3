/*
 * Exercises AccidentRepository's rules for an accident report against the app's database. It
 * covers which items validation reports missing, how the registration payload is built from stored
 * photos, coordinates, policies and licence, how a photo taken again in its slot replaces the old
 * one, the photo limits, partial date and time edits, and deletion. Each test starts an accident
 * with startAsync, which makes it the repository's activeAccident. completeAccident fills every
 * required item through the same repository calls, so assertions see rows as the app stores them.
 */
package com.ru.autoins.repository

import com.ru.autoins.PhoneTestBase
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_DETAILS
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_NUMBER
import com.ru.autoins.model.AccidentInfoSection.GENERAL_PERSPECTIVES
import com.ru.autoins.model.AccidentInfoSection.OTHER
import com.ru.autoins.model.AccidentInfoSection.SECOND_PARTICIPANT_NUMBER
import com.ru.autoins.model.AccidentInfoSection.WITNESS
import com.ru.autoins.model.utility.PhotoInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccidentRulesTest : PhoneTestBase() {

    /**
     * Numbers the temp photo files; createTempFile adds its own unique part, so names stay
     * distinct even if the counter repeats.
     */
    private var fileCount = 0

    /**
     * Three bytes make a real, non-empty file, so the replacement test can check that the old file
     * was deleted.
     */
    private fun photoFile(): String =
        File.createTempFile("photo${fileCount++}", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    /**
     * The section is stored as the enum's ordinal, so the guids in the payload test, built as
     * g-<section>-<order>, depend on AccidentInfoSection's order.
     */
    private suspend fun addPhoto(section: AccidentInfoSection, index: Int, partListIndex: Int? = null, comment: String? = null) =
        AccidentRepository.addPhotoAsync(
            PhotoInfo(section = section.ordinal, indexInSection = index, filePath = photoFile(), partListIndex = partListIndex, comment = comment)
        )

    /** An accident with every part that the registration requires, stored as the app stores it. */
    private suspend fun completeAccident(): Int {
        // Starts the accident for user 100001; the licence below is looked up under the same id,
        // so validation finds it.
        AccidentRepository.startAsync("100001")
        AccidentRepository.setFirstParticipantVehicleType("Легковой автомобиль")
        AccidentRepository.setSecondParticipantVehicleType("Грузовой автомобиль")
        // Policy ids and coordinates are set on the in-memory accident and reach storage through
        // the saveAsync that follows.
        AccidentRepository.activeAccident!!.apply {
            firstParticipantPolicyId = "5000001"
            secondParticipantPolicyId = "5000002"
            lat = 55.751244
            lon = 37.618423
        }
        AccidentRepository.saveAsync()
        // Three general views, both plate photos and one damaged-part photo with part index 7 are
        // the photos validation demands; index 7 returns as the key in damagedPartList.
        for (i in 0..2) addPhoto(GENERAL_PERSPECTIVES, i)
        addPhoto(FIRST_PARTICIPANT_NUMBER, 0)
        addPhoto(SECOND_PARTICIPANT_NUMBER, 0)
        addPhoto(FIRST_PARTICIPANT_DETAILS, 0, partListIndex = 7)
        // The first lookup creates the licence row, which is then read back from the DAO, filled
        // and saved.
        DrivingLicenseRepository.getDrivingLicenseForUserAsync("100001")
        val licence = RsaApplication.db.drivingLicenseDao().getDrivingLicenseForUserAsync("100001")!!
        licence.series = "77 16"
        licence.number = "123456"
        licence.issueDate = "2016-05-20"
        DrivingLicenseRepository.updateAsync(licence)
        return AccidentRepository.activeAccident!!.id!!
    }

    @Test
    fun validateReportsEachMissingItemAndNoneForACompleteAccident() = runBlocking {
        AccidentRepository.startAsync("100001")
        // On a fresh accident every missing item is listed; the assertion fixes both the wording
        // and the order.
        val empty = AccidentRepository.validateActive()
        assertEquals(
            listOf(
                "Тип транспортного средства первого участника",
                "Тип транспортного средства второго участника",
                "Полис ОСАГО первого участника",
                "Полис ОСАГО второго участника",
                "Все три фото общих ракурсов",
                "Фото Гос. номера/VIN кода первого участника",
                "Фото Гос. номера/VIN кода второго участника",
                "Фото поврежденной детали любого участника ДТП",
                "Серия и номер водительского удостоверения",
                "Дата выдачи водительского удостоверения"
            ), empty
        )
        // Drops the empty accident as active before completeAccident starts another.
        AccidentRepository.activeAccident = null

        val id = completeAccident()
        assertEquals(emptyList<String>(), AccidentRepository.validate(id))

        // A single witness photo makes the report incomplete again: once any is present, both
        // witness slots 0 and 1 are needed.
        addPhoto(WITNESS, 0)
        assertEquals(listOf("Общее фото ТС свидетеля и фото гос. номера свидетеля"), AccidentRepository.validate(id))
        addPhoto(WITNESS, 1)
        assertEquals(emptyList<String>(), AccidentRepository.validate(id))
    }

    @Test
    fun registrationPayloadCarriesCoordinatesAndPhotosBySection() = runBlocking {
        val id = completeAccident()
        addPhoto(OTHER, 0, comment = "Знак")
        // Gives each stored photo a guid from its section and order, so the assertions show which
        // photo fills which field, e.g. section 2 order 0 → g-2-0, the first participant's damaged
        // part.
        RsaApplication.db.photoDao().getPhotosAsync(id).forEach {
            it.remoteGuid = "g-${it.section}-${it.order}"
            RsaApplication.db.photoDao().updateAsync(it)
        }

        val payload = AccidentRepository.getAccidentRegistrationPayloadAsync(id)
        // Coordinates use a comma decimal and a hemisphere letter: 55.751244 → 55,751244N.
        assertEquals("55,751244N", payload.dtpInfo.DTPButtonClickGPSLat)
        assertEquals("37,618423E", payload.dtpInfo.DTPButtonClickGPSLon)
        assertEquals(listOf("g-0-0", "g-0-1", "g-0-2"),
            listOf(payload.dtpInfo.photoRelativePosition1Id, payload.dtpInfo.photoRelativePosition2Id, payload.dtpInfo.photoRelativePosition3Id))
        assertEquals("g-1-0", payload.participant1.photoVINOrLPId)
        // The part index, as a string, maps to the photo's guid: part 7 → g-2-0. The second
        // participant has no damage photo, so its list is empty.
        assertEquals(listOf(hashMapOf("7" to "g-2-0")), payload.participant1.damagedPartList)
        assertEquals("g-3-0", payload.participant2.photoVINOrLPId)
        assertEquals(emptyList<Any>(), payload.participant2.damagedPartList)
        // OTHER photos map guid to comment; OTHER has ordinal 6, hence g-6-0.
        assertEquals(listOf(hashMapOf("g-6-0" to "Знак")), payload.otherPhotos)
        assertEquals(null, payload.witnessInfo)
        assertEquals("5000001", payload.participant1.policy.policyId)
        assertEquals("123456", payload.participant1.drivingLicenseManually.number)

        // South gets S and the degrees are padded to two digits: -5.5 → 05,500000S. Longitude
        // 120.5 → 120,50000E keeps the same nine-character number, so it has one decimal fewer.
        assertEquals("05,500000S", AccidentRepository.rsaLatitude(-5.5))
        assertEquals("120,50000E", AccidentRepository.rsaLongitude(120.5))
    }

    @Test
    fun secondPhotoOfATakenSlotReplacesTheFirst() = runBlocking {
        AccidentRepository.startAsync("100001")
        addPhoto(GENERAL_PERSPECTIVES, 1)
        // Keeps the first photo's path to check that adding again to slot (0, 1) deletes that file
        // and stores a new one.
        val first = AccidentRepository.getPhotoAsync(GENERAL_PERSPECTIVES.ordinal, 1)!!
        addPhoto(GENERAL_PERSPECTIVES, 1)

        val photos = AccidentRepository.getActiveAccidentPhotosAsync()
        assertEquals(1, photos.size)
        assertTrue(photos[0].path != first.path)
        assertFalse(File(first.path).exists())
    }

    @Test
    fun photoLimitsCountAllPhotosAndDamagePerParticipant() = runBlocking {
        AccidentRepository.startAsync("100001")
        // Nineteen damage photos still allow one more; the twentieth reaches the per-participant
        // limit for the first participant only.
        for (i in 0 until 19) addPhoto(FIRST_PARTICIPANT_DETAILS, i)
        assertTrue(AccidentRepository.canAddFirstParticipantDamagePhoto())
        addPhoto(FIRST_PARTICIPANT_DETAILS, 19)
        assertFalse(AccidentRepository.canAddFirstParticipantDamagePhoto())
        assertTrue(AccidentRepository.canAddSecondParticipantDamagePhoto())

        // General views count as three whether taken or not: 3 + 20 + 24 = 47 still allows one more.
        for (i in 0..2) addPhoto(GENERAL_PERSPECTIVES, i)
        for (i in 0 until 24) addPhoto(OTHER, i)
        assertEquals(47, AccidentRepository.getPhotosCountAsync())
        assertTrue(AccidentRepository.canAddPhoto())
        // The 48th photo reaches the overall limit, which also blocks second-participant damage
        // photos even though that participant has none.
        addPhoto(OTHER, 24)
        assertFalse(AccidentRepository.canAddPhoto())
        assertFalse(AccidentRepository.canAddSecondParticipantDamagePhoto())
    }

    @Test
    fun aPhotoTakenAgainInItsSlotWithAnotherPartReportsTheNewPart() = runBlocking {
        AccidentRepository.startAsync("100001")
        addPhoto(FIRST_PARTICIPANT_DETAILS, 0, partListIndex = 7)
        // Retaking slot 0 with part 5 replaces the stored part index as well as the file.
        addPhoto(FIRST_PARTICIPANT_DETAILS, 0, partListIndex = 5)
        assertEquals(5, AccidentRepository.getPhotoAsync(FIRST_PARTICIPANT_DETAILS.ordinal, 0)!!.partListIndex)
    }

    @Test
    fun changingOnlyTheTimeOrOnlyTheDateKeepsTheRestOfTheAccidentsDate() = runBlocking {
        AccidentRepository.startAsync("100001")
        // A full stored date gives the partial updates below fields to keep.
        val accident = AccidentRepository.activeAccident!!.apply { date = "2025-03-01 10:20:30" }
        // userDate is set asynchronously; this polls 50 times at 100 ms (about 5 s) and returns
        // null on timeout, which fails the assertion.
        fun userDate(): String? { repeat(50) { accident.userDate?.let { return it }; Thread.sleep(100) }; return null }
        AccidentRepository.updateTime(14, 5)
        assertEquals("2025-03-01 14:05:00", userDate())
        // Cleared so the next poll waits for the date update instead of reading the time update's
        // result.
        accident.userDate = null
        // Month is zero-based: 11 is December, so the result is 2024-12-31 with the time 10:20:30
        // kept from date.
        AccidentRepository.updateDate(2024, 11, 31)
        assertEquals("2024-12-31 10:20:30", userDate())
    }

    @Test
    fun deletingAccidentsCallsBackOnceTheyAreGone() = runBlocking {
        AccidentRepository.startAsync("100001")
        val accident = AccidentRepository.activeAccident!!
        val done = CountDownLatch(1)
        AccidentRepository.deleteAccidents(mutableListOf(accident)).run { done.countDown() }
        // Waits up to 5 s for the count-down, then checks that the row is gone through the DAO.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(null, RsaApplication.db.accidentDao().getAccidentAsync(accident.id!!))
    }
}
