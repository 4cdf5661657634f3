/*
 * Keeps one accident report in progress as shared state in activeAccident, and saves it with its
 * photos through the DAOs of db. startAsync has to run first because it loads or creates the row;
 * until then the setters do nothing and photo queries use accident id 0. A setter either changes
 * the object and awaits a suspend update, or changes and writes it on the AsyncTask pool,
 * sometimes with a completion callback from that thread. Each photo sits in a slot made of a
 * section ordinal and an order. sendPhotos uploads them and stores their remote guids, which
 * getAccidentRegistrationPayloadAsync reads to build the server payload, and validate checks that
 * payload for missing items. setIsSentAsync marks the report sent and clears the active accident.
 */
package com.ru.autoins.repository

import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.instacart.library.truetime.TrueTime
import com.ru.autoins.api.AccidentPayload
import com.ru.autoins.api.ApiService
import com.ru.autoins.api.DrivingLicensePayload
import com.ru.autoins.api.DtpInfoPayload
import com.ru.autoins.api.FirstParticipantPayload
import com.ru.autoins.api.ParticipantPolicyPayload
import com.ru.autoins.api.SecondParticipantPayload
import com.ru.autoins.api.VehicleDisagreementPayload
import com.ru.autoins.api.WitnessInfoPayload
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.model.Accident
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.model.Photo
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.FileUtils
import com.ru.autoins.utility.Future
import com.ru.autoins.utility.Result

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AccidentRepository {

    /**
     * Cap for the whole accident as getPhotosCountAsync counts it, where general perspectives
     * always count as three. With 44 other photos the count is 47 and one more may be added; with
     * 45 it reaches 48 and canAddPhoto turns false.
     */
    const val maxPhotosCount = 48
    /**
     * Separate cap for each participant's damage section, checked after the overall cap by the
     * canAdd...DamagePhoto methods.
     */
    const val maxDamagePhotosCount = 20

    internal val db = RsaApplication.db

    /**
     * The accident being edited, read and written by most methods here; while it is null the
     * setters do nothing and photo queries fall back to accident id 0.
     */
    var activeAccident: Accident? = null

    /**
     * Callback run by addPhotoAsync after each insert or replace, on the coroutine that called it.
     */
    var didAddPhoto: (() -> Unit)? = null

    // Accidents

    suspend fun startAsync(userId: String?, accidentId: Int? = null) {
        // An explicit id always reloads that accident and replaces any active one; the result is
        // null if the DAO finds no row.
        if (accidentId != null) {
            activeAccident = db.accidentDao().getAccidentAsync(accidentId)
            return
        }
        // Without an id an accident already in progress is kept, so repeated calls don't create
        // extra rows.
        if (activeAccident != null) return

        val newAccident = Accident(userId = userId ?: "")
        // The row is read back by the id the insert returns, so the active object carries its
        // generated id for later photo queries.
        val id = db.accidentDao().insertAsync(newAccident).toInt()
        activeAccident = db.accidentDao().getAccidentAsync(id)
    }

    suspend fun saveAsync() {
        // Upsert: whether the stored row exists decides between update and insert; a null id is
        // looked up as 0.
        activeAccident?.let {
                val daoAccident = db.accidentDao().getAccidentAsync(it.id ?: 0)
                if (daoAccident != null) {
                    db.accidentDao().updateAsync(it)
                } else {
                    db.accidentDao().insertAsync(it)
                }
            }
    }

    /**
     * Returns the DAO's update count, which is 0 when no accident is active.
     */
    suspend fun setIsSentAsync(number: String?): Int {
        var result = 0
        activeAccident?.let {
            it.number = number
            it.isSent = true
            result = db.accidentDao().updateAsync(it)
        }
        // Cleared even when nothing was active, so the next startAsync without an id creates a
        // fresh accident.
        activeAccident = null
        return result
    }

    fun addCoordinates(location: Location) {
        Log.d("###", "Lat: ${location.latitude}, Lon: ${location.longitude}")
        // Unlike setAddress, the fields are set inside the background task, so getLatLon called
        // right after this can still return the old pair.
        activeAccident?.let { accident ->
            AsyncTask.execute {
                accident.lat = location.latitude
                accident.lon = location.longitude
                db.accidentDao().update(accident)
            }
        }
    }

    fun getLatLon(): Pair<Double, Double>? {
        val lat: Double? = activeAccident?.lat
        val lon: Double? = activeAccident?.lon
        // Both coordinates must be present; a pair with only one set yields null.
        return if (lat == null || lon == null) null else Pair(lat, lon)
    }

    fun getLatLon(accident: Accident?): Pair<Double, Double>? {
        val lat: Double? = accident?.lat
        val lon: Double? = accident?.lon
        return if (lat == null || lon == null) null else Pair(lat, lon)
    }

    fun getAddress(): String? {
        return activeAccident?.address
    }

    fun setAddress(address: String?) {
        Log.d("###", "Address: $address")
        activeAccident?.let { accident ->
            // Set at once, so a read right after sees it; only the row's write waits for the pool.
            accident.address = address
            AsyncTask.execute {
                db.accidentDao().update(accident)
            }
        }
    }

    fun getEditAddress(): String? {
        return activeAccident?.editAddress
    }

    fun setEditAddress(address: String?) {
        Log.d("###", "EditAddress: $address")
        // As in addCoordinates, the value reaches the object only when the pool runs the task, so
        // getEditAddress may still return the old one.
        activeAccident?.let { accident ->
            AsyncTask.execute {
                accident.editAddress = address
                db.accidentDao().update(accident)
            }
        }
    }

    fun setSecondParticipantPolicyId(id: String, completion: () -> Unit) {
        // The completion runs on the AsyncTask pool thread after the row is written, and is never
        // called when no accident is active.
        activeAccident?.let { accident ->
            AsyncTask.execute {
                accident.secondParticipantPolicyId = id
                db.accidentDao().update(accident)
                completion()
            }
        }
    }

    /**
     * The suspend setters assign the field before awaiting the write, so readers see the new value
     * while the update is still pending.
     */
    suspend fun setFirstParticipantPolicyTitle(title: String?) {
        activeAccident?.let { accident ->
            accident.firstParticipantPolicyTitle = title
            db.accidentDao().updateAsync(accident)
        }
    }

    suspend fun setSecondParticipantPolicySerial(serial: String?) {
        activeAccident?.let { accident ->
            accident.secondParticipantPolicySerial = serial
            db.accidentDao().updateAsync(accident)
        }
    }

    suspend fun setSecondParticipantPolicyNumber(number: String?) {
        activeAccident?.let { accident ->
            accident.secondParticipantPolicyNumber = number
            db.accidentDao().updateAsync(accident)
        }
    }

    val secondParticipantPolicySerial: String? get() {
        return activeAccident?.secondParticipantPolicySerial
    }

    val secondParticipantPolicyNumber: String? get() {
        return activeAccident?.secondParticipantPolicyNumber
    }

    /**
     * Same threading as setSecondParticipantPolicyId: the completion comes from a background
     * thread after the update.
     */
    fun setFirstParticipantPolicyId(id: String, completion: () -> Unit) {
        activeAccident?.let { accident ->
            AsyncTask.execute {
                accident.firstParticipantPolicyId = id
                db.accidentDao().update(accident)
                completion()
            }
        }
    }

    /**
     * A date picked by the user wins over the recorded accident date.
     */
    fun getAccidentDateAndTime(): String? {
        activeAccident?.let { accident ->
            return accident.userDate ?: accident.date
        }
        return null
    }

    /**
     * The reference is dropped at once while the row is deleted later on the pool, so later calls
     * already see no active accident.
     */
    fun cancel() {
        activeAccident?.let { deleteAccident(it) }
        activeAccident = null
    }

    // Photos

    suspend fun addPhotoAsync(photoInfo: PhotoInfo) {
        // A photo's slot is its section plus indexInSection; a second photo for a taken slot
        // replaces the first instead of adding a row.
        val accidentId = activeAccident?.id ?: 0
        val accidentPhotos = db.photoDao().getPhotosAsync(accidentId)
        val existingPhoto = accidentPhotos.firstOrNull { it.section == photoInfo.section && it.order == photoInfo.indexInSection }
        if (existingPhoto == null) {
            // A new row gets partListIndex 1 when none is given, and empty strings for a missing
            // path, detail title or comment.
            val photo = Photo(accidentId,
                photoInfo.section,
                photoInfo.filePath ?: "",
                photoInfo.indexInSection,
                photoInfo.partListIndex ?: 1,
                photoInfo.selectedDetailIndex,
                photoInfo.selectedDetailTitle ?: "",
                photoInfo.comment ?: "",
                photoDisclaimerTitle = photoInfo.photoDetailTitle)
            db.photoDao().insertAsync(photo)
        } else {
            // An old image file replaced by a new path is deleted, so it is not left orphaned on
            // disk; the same path (a comment saved) keeps its file.
            if (existingPhoto.path != photoInfo.filePath) File(existingPhoto.path).delete()
            existingPhoto.path = photoInfo.filePath ?: ""
            existingPhoto.comment = photoInfo.comment ?: ""
            existingPhoto.photoDisclaimerTitle = photoInfo.photoDetailTitle
            // The new photo's damaged part replaces the old one's (kept when none is given).
            db.photoDao().updateAsync(existingPhoto.copy(partListIndex = photoInfo.partListIndex ?: existingPhoto.partListIndex,
                iconIndex = photoInfo.selectedDetailIndex ?: existingPhoto.iconIndex,
                detailTitle = photoInfo.selectedDetailTitle ?: existingPhoto.detailTitle).also { it.id = existingPhoto.id })
        }
        // Fires on both branches, after the insert or update has finished.
        didAddPhoto?.invoke()
    }

    suspend fun updatePhotoAsync(photo: Photo): Int {
        return db.photoDao().updateAsync(photo)
    }

    /**
     * Removes every row in the slot, deleting the file resolved from each stored path through
     * FileUtils before deleting its row.
     */
    suspend fun deletePhotoAsync(section: Int, order: Int) {
        val accidentId = activeAccident?.id ?: 0
        val photos = db.photoDao().getPhotosAsync(accidentId, section, order)
        photos.forEach {
            val file = FileUtils.getFile(RsaApplication.instance.applicationContext, Uri.parse(it.path))
            file.delete()
            db.photoDao().deleteAsync(it)
        }
    }

    suspend fun deletePhotoAsync(section: Int) {
        val accidentId = activeAccident?.id ?: 0
        val deletingPhotos = db.photoDao().getPhotosAsync(accidentId, section)
        deletingPhotos.forEach {
            val file = FileUtils.getFile(RsaApplication.instance.applicationContext, Uri.parse(it.path))
            file.delete()
            db.photoDao().deleteAsync(it)
        }
    }

    /**
     * Renumbers orders 0, 1, 2 and so on in the order the DAO returns rows. After order 1 is
     * removed from 0, 1, 2, the remaining rows become 0 and 1, so slots keep no gaps.
     */
    suspend fun updatePhotoOrderInSection(section: Int) {
        val accidentId = activeAccident?.id ?: 0
        val photos = db.photoDao().getPhotosAsync(accidentId, section)
        var sectionIndex = 0
        photos.forEach {
            it.order = sectionIndex
            db.photoDao().updateAsync(it)
            sectionIndex++
        }
    }

    suspend fun getPhotoAsync(section: Int) : List<Photo> {
        val accidentId = activeAccident?.id ?: 0
        return db.photoDao().getPhotosAsync(accidentId, section)
    }

    /**
     * Photos of the general perspectives are left out of this count.
     */
    suspend fun getPhotosCountAsync(): Int {
        val accidentId = activeAccident?.id ?: 0
        val accidentPhotos = db.photoDao().getPhotosAsync(accidentId)
        val photos = accidentPhotos.filter { it.section != AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal }
        // General perspective photos always count as three
        return 3 + photos.size
    }

    suspend fun canAddPhoto(): Boolean {
        val photosCount: Int = getPhotosCountAsync()
        return photosCount < maxPhotosCount
    }

    suspend fun getFirstParticipantDamagePhotosCount(): Int {
        return getPhotoAsync(AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal).size
    }

    suspend fun getSecondParticipantDamagePhotosCount(): Int {
        return getPhotoAsync(AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal).size
    }

    /**
     * Needs room under both caps: the accident total below 48 and fewer than 20 photos in this
     * section.
     */
    suspend fun canAddFirstParticipantDamagePhoto(): Boolean {
        if (!canAddPhoto()) return false
        val photosCount: Int = getFirstParticipantDamagePhotosCount()
        return photosCount < maxDamagePhotosCount
    }

    suspend fun canAddSecondParticipantDamagePhoto(): Boolean {
        if (!canAddPhoto()) return false
        val photosCount: Int = getSecondParticipantDamagePhotosCount()
        return photosCount < maxDamagePhotosCount
    }

    suspend fun getPhotoAsync(section: Int, indexInSection: Int): Photo? {
        val accidentId = activeAccident?.id ?: 0
        return db.photoDao().getPhotosAsync(accidentId, section, indexInSection).firstOrNull()
    }

    suspend fun getPhotosAsync(accidentId: Int?): List<Photo> {
        return db.photoDao().getPhotosAsync(accidentId ?: 0)
    }

    suspend fun getActiveAccidentPhotosAsync(): List<Photo> {
        return getPhotosAsync(activeAccident?.id)
    }

    suspend fun setRequestedUpload() {
        activeAccident?.let { accident ->
            accident.isRequestedForUpload = true
            db.accidentDao().updateAsync(accident)
        }
    }

    suspend fun saveDrivingLicense() {
        val drivingLicense = DrivingLicenseRepository.getDrivingLicenseForUserAsync(activeAccident?.userId)
        val series = drivingLicense?.updatedSeries ?: drivingLicense?.series
        val number = drivingLicense?.updatedNumber ?: drivingLicense?.number
        val drivingLicenseTitle = "$series $number"
        activeAccident?.let { it ->
            it.drivingLicenseTitle = drivingLicenseTitle
            db.accidentDao().updateAsync(it)
        }
    }

    /**
     * True only while the active accident has no photos at all.
     */
    suspend fun hasTimer(): Boolean {
        val accidentId = activeAccident?.id ?: 0
        return getPhotosAsync(accidentId).size <= 0
    }

    fun remainingTimerSeconds(): Long {
        return activeAccident?.remainingTimerSeconds ?: 0
    }

    /**
     * Decrements by one on each call and saves; the caller sets how often it ticks.
     */
    suspend fun tickTackTimer() {
        activeAccident?.let { accident ->
            accident.remainingTimerSeconds = accident.remainingTimerSeconds - 1
            db.accidentDao().updateAsync(accident)
        }
    }

    /**
     * The target id is the argument, then the active accident's id, then 0.
     */
    suspend fun sendPhotos(accidentId: Int? = null, function: (Int, Int) -> Unit) {
        val id = accidentId ?: activeAccident?.id ?: 0
        val accidentPhotos = getPhotosAsync(id)
        // An empty list reports (0, 0) once, so a caller waiting for progress still gets a
        // callback.
        if (accidentPhotos.isEmpty()) function.invoke(0, 0)
        var count = 0
        // Uploads run one after another. Each success stores the server's file guid on the photo,
        // and the payload builder later reads it.
        for (photo in accidentPhotos) {
            val file = FileUtils.getFile(RsaApplication.instance.applicationContext, Uri.parse(photo.path))
            val result = ApiService.uploadPhotoAsync(file)
            // A failed upload is skipped without a callback and is not counted, so count reaches
            // the total only when every upload succeeds.
            if (result is Result.Success) {
                photo.remoteGuid = result.data.fileGuid
                db.photoDao().updateAsync(photo)
                count++
                function.invoke(count, accidentPhotos.size)
            }
        }
    }

    // Accidents History

    fun getAccidents(completion: (List<Accident>) -> Unit) {
        // completion runs on the GlobalScope coroutine's thread, not on the caller's.
        GlobalScope.launch { completion(getAccidentsAsync()) }
    }

    suspend fun getAccidentsAsync(): List<Accident> {
        val dao = db.accidentDao()
        // With no current user, the empty id is used for the query.
        val userId: String = UserRepository.getCurrentUserAsync()?.userId ?: ""
        return dao.getAllAsync(userId)
    }

    suspend fun getNotLoadedAccidents(): List<Accident> {
        val unloadedAccidents = mutableListOf<Accident>()

        val accidents = getAccidentsAsync()
        for (accident in accidents) {
            // An accident waits for upload when upload was requested, it was not sent, and
            // validate finds nothing missing. validate builds a full payload, so each accident
            // here costs several queries.
            if (!accident.isSent && accident.isRequestedForUpload && validate(accident.id).isEmpty()) {
                unloadedAccidents.add(accident)
            }
        }

        return unloadedAccidents
    }

    suspend fun getLastIncompleteAccident(): Accident? {
        val accidents = getAccidentsAsync()
        // Searched from the end of the DAO's list, so the last matching entry in that order is
        // returned.
        for (accident in accidents.asReversed()) {
            val notExpired = isNotExpired(accident)
            if (notExpired && !accident.isRequestedForUpload && !accident.isSent) {
                return accident
            }
        }
        return null
    }

    fun deleteAccident(accident: Accident) {
        AsyncTask.execute { db.accidentDao().delete(accident) }
    }

    fun deleteAccidents(accidents: MutableList<Accident>): Future<Unit> {
        return Future(DeleteAccidentsAction(accidents))
    }

    /**
     * Acts only when a date string exists, and falls back to TrueTime's clock when it can't be
     * parsed. month uses Calendar's zero-based numbering, so 0 is January; the time of day is
     * kept.
     */
    fun updateDate(year: Int, month: Int, day: Int) {
        activeAccident?.let { accident ->
            getAccidentDateAndTime()?.let {
                val calender = Calendar.getInstance()
                calender.time = DateFormatter.stringToDateTime(it) ?: TrueTime.now()
                calender.set(Calendar.YEAR, year)
                calender.set(Calendar.MONTH, month)
                calender.set(Calendar.DAY_OF_MONTH, day)
                AsyncTask.execute {
                    accident.userDate = DateFormatter.formatDateTime(calender.time)
                    db.accidentDao().update(accident)
                }
            }
        }
    }

    /**
     * Seconds are zeroed, so a picked 14:05 becomes 14:05:00; the date part is kept.
     */
    fun updateTime(hourOfDay: Int, minute: Int) {
        activeAccident?.let { accident ->
            getAccidentDateAndTime()?.let {
                val calender = Calendar.getInstance()
                calender.time = DateFormatter.stringToDateTime(it) ?: TrueTime.now()
                calender.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calender.set(Calendar.MINUTE, minute)
                calender.set(Calendar.SECOND, 0)
                AsyncTask.execute {
                    accident.userDate = DateFormatter.formatDateTime(calender.time)
                    db.accidentDao().update(accident)
                }
            }
        }
    }

    fun getComment(): String? {
        return activeAccident?.comment
    }

    fun setComment(comment: String) {
        activeAccident?.let { accident ->
            AsyncTask.execute {
                accident.comment = comment
                db.accidentDao().update(accident)
            }
        }
    }

    /**
     * Zero-padded to nine characters with six decimals, with the hemisphere letter appended and
     * any dot turned into a comma: 55.7558 gives 55,755800N and 5.5 gives 05,500000N. Zero and
     * negative values both get S.
     */
    fun rsaLatitude(from: Double?): String? {
        if (from == null) return null
        val latLetter = if (from > 0) "N" else "S"
        return String.format("%09.6f%s", abs(from), latLetter).replace(".", ",")
    }

    fun rsaLongitude(from: Double?): String? {
        if (from == null) return null
        val lonLetter = if (from > 0) "E" else "W"
        // Three integer digits leave room for only five decimals in nine characters: -122.4194
        // gives 122,41940W, while 37.6173 gives 37,617300E.
        val formatString = if (abs(from) < 100) "%09.6f%s" else "%09.5f%s"
        return String.format(formatString, abs(from), lonLetter).replace(".", ",")
    }

    fun getCurrentRsaLatitude(): String? {
        val latLon = getLatLon()
        return rsaLatitude(latLon?.first)
    }

    fun getCurrentRsaLongitude(): String? {
        val latLon = getLatLon()
        return rsaLongitude(latLon?.second)
    }

    suspend fun getAccidentRegistrationPayloadAsync(accidentId: Int? = null): AccidentPayload {
        fun rsaRadius(d: Double?): String? = if (d == null) null else String.format("R%d", d.toInt())

        // A null id means the active accident; in either case the accident must exist, because the
        // !! below throws otherwise.
        val accident: Accident? = if (accidentId == null) activeAccident else db.accidentDao().getAccidentAsync(accidentId)
        val guid = AppPreferences.guid
        val drivingLicense: DrivingLicense? = db.drivingLicenseDao().getDrivingLicenseForUserAsync(accident?.userId ?: "")
        val photos: List<Photo> = db.photoDao().getPhotosAsync(accident?.id ?: 0)
        val firstParticipantPolicy = db.policyDao().getPolicyWithIdAsync(accident?.firstParticipantPolicyId ?: "")
        // Among the fields are the user-chosen or recorded date, the recorded date, the moment of
        // sending from TrueTime, the formatted coordinates, the edited address (null when blank),
        // the three general-perspective guids for orders 0 to 2, and the comment.
        val accidentPayload = DtpInfoPayload(
            null,
            accident!!.userDate ?: accident.date,
            accident?.date,
            DateFormatter.formatDateTime(TrueTime.now()),
            rsaLatitude(accident?.lat),
            rsaLongitude(accident?.lon),
            null,
            null,
            null,
            if (accident?.editAddress.isNullOrBlank()) null else accident?.editAddress,
            photos.firstOrNull{ it.section == AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal && it.order == 0 }?.remoteGuid,
            photos.firstOrNull{ it.section == AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal && it.order == 1 }?.remoteGuid,
            photos.firstOrNull{ it.section == AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal && it.order == 2 }?.remoteGuid,
            accident?.comment
            )
        // Each licence field prefers the user's updated value over the stored one.
        val drivingLicensePayload = DrivingLicensePayload(
            accident?.userId,
            drivingLicense?.updatedSeries ?: drivingLicense?.series,
            drivingLicense?.updatedNumber ?: drivingLicense?.number,
            drivingLicense?.updatedIssueDate ?: drivingLicense?.issueDate,
            drivingLicense?.updatedExpiryDate ?: drivingLicense?.expiryDate
        )
        // Each damage photo becomes its own single-entry map from partListIndex as text to the
        // remote guid, or to an empty string when the photo is not uploaded; partListIndex 4 with
        // guid g gives {"4": g}.
        val firstParticipantPayload =
            FirstParticipantPayload(accident.userId,
                drivingLicensePayload,
                ParticipantPolicyPayload(accident?.firstParticipantPolicyId,
                    VehicleDisagreementPayload(
                        firstParticipantPolicy?.isDisagreeWithVIN,
                        firstParticipantPolicy?.isDisagreeWithBodyNumber,
                        firstParticipantPolicy?.isDisagreeWithChassis,
                        firstParticipantPolicy?.isDisagreeWithLicensePlate,
                    )),
                accident?.firstParticipantVehicleType,
                photos.firstOrNull{ it.section == AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal }?.remoteGuid,
                photos.filter{ it.section == AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal }.map{ hashMapOf(Pair(it.partListIndex.toString(), it.remoteGuid ?: ""))})

        // No disagreement flags are sent for the second participant; all four are null.
        val secondParticipantPayload =
            SecondParticipantPayload(ParticipantPolicyPayload(accident?.secondParticipantPolicyId,
                VehicleDisagreementPayload(null, null, null, null)),
                accident?.secondParticipantVehicleType,
                photos.firstOrNull{ it.section == AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal }?.remoteGuid,
                photos.filter{ it.section == AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal }.map{ hashMapOf(Pair(it.partListIndex.toString(), it.remoteGuid ?: ""))})

        // Witness guids are taken from the photos at orders 0 and 1.
        val witnessInfo =
            WitnessInfoPayload.create(
                photos.firstOrNull{ it.section == AccidentInfoSection.WITNESS.ordinal && it.order == 0 }?.remoteGuid,
                photos.firstOrNull{ it.section == AccidentInfoSection.WITNESS.ordinal && it.order == 1 }?.remoteGuid
            )

        // Other photos are keyed by remote guid and mapped to their comment.
        val otherPhotos = photos.filter{ it.section == AccidentInfoSection.OTHER.ordinal }.map{ hashMapOf(Pair(it.remoteGuid ?: "", it.comment))}

        return AccidentPayload(
            accident?.userId,
            guid,
            accidentPayload,
            firstParticipantPayload,
            secondParticipantPayload,
            witnessInfo,
            otherPhotos
        )
    }

    suspend fun setFirstParticipantVehicleType(type: String?) {
        activeAccident?.let { accident ->
            accident.firstParticipantVehicleType = type
            db.accidentDao().updateAsync(accident)
        }
    }

    suspend fun setSecondParticipantVehicleType(type: String?) {
        activeAccident?.let { accident ->
            accident.secondParticipantVehicleType = type
            db.accidentDao().updateAsync(accident)
        }
    }

    val firstParticipantVehicleType: String? get() {
        return activeAccident?.firstParticipantVehicleType
    }

    val secondParticipantVehicleType: String? get() {
        return activeAccident?.secondParticipantVehicleType
    }

    val secondParticipantPolicyId: String? get() {
        return activeAccident?.secondParticipantPolicyId
    }

    val firstParticipantPolicyId: String? get() {
        return activeAccident?.firstParticipantPolicyId
    }

    suspend fun validateActive(): MutableList<String> {
        return validate(activeAccident?.id)
    }

    /**
     * True only strictly between the accident date and one hour later, by TrueTime. For a 10:00
     * date, 10:59 passes, while 10:00 and 11:00 do not.
     */
    private fun isNotExpired(accident: Accident): Boolean {
        Log.d("###", "TrueTime is initialized: ${TrueTime.isInitialized()}")
        val now = TrueTime.now()
        val accidentDate = DateFormatter.stringToDateTime(accident.date)!!
        val cal = Calendar.getInstance(Locale("ru", "RU"))
        cal.time = Date(accidentDate.time + (60 * 60 * 1000))
        val plusOneHour = cal.time
        return now.after(accidentDate) && now.before(plusOneHour)
    }

    /**
     * Collects one message for each missing item; an empty list means the accident is complete.
     */
    suspend fun validate(accidentId: Int?): MutableList<String> {
        val result = mutableListOf<String>()
        val payload: AccidentPayload = getAccidentRegistrationPayloadAsync(accidentId)
        val photos = db.photoDao().getPhotosAsync(accidentId ?: -1)

        if (payload.participant1.vehicleType == null) result.addAll(listOf("Тип транспортного средства первого участника"))
        if (payload.participant2.vehicleType == null) result.addAll(listOf("Тип транспортного средства второго участника"))

        if (payload.participant1.policy.policyId == null) result.addAll(listOf("Полис ОСАГО первого участника"))
        if (payload.participant2.policy.policyId == null) result.addAll(listOf("Полис ОСАГО второго участника"))

        val generalPerspective = photos.filter{ it.section == AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal }
        // All three general perspectives are required.
        if (generalPerspective.size < 3) result.addAll(listOf("Все три фото общих ракурсов"))

        val firstParticipantVehicleNumbers = photos.firstOrNull{ it.section == AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal }
        if (firstParticipantVehicleNumbers == null) result.addAll(listOf("Фото Гос. номера/VIN кода первого участника"))

        val secondParticipantVehicleNumbers = photos.firstOrNull { it.section == AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal }
        if (secondParticipantVehicleNumbers == null) result.addAll(listOf("Фото Гос. номера/VIN кода второго участника"))

        val firstParticipantVehicleDetailsPhotosCount: Int = photos.filter { it.section == AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal }.size
        val secondParticipantVehicleDetailsPhotosCount: Int = photos.filter { it.section == AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal }.size
        // One damage photo from either participant is enough.
        if (firstParticipantVehicleDetailsPhotosCount + secondParticipantVehicleDetailsPhotosCount == 0) result.addAll(listOf("Фото поврежденной детали любого участника ДТП"))

        val witnessPhotos = photos.filter{ it.section == AccidentInfoSection.WITNESS.ordinal }
        // Witness photos are optional, but if any exist there must be exactly two, so one or three
        // adds the message.
        if (witnessPhotos.isNotEmpty() && witnessPhotos.size != 2) result.addAll(listOf("Общее фото ТС свидетеля и фото гос. номера свидетеля"))

        // Series and number are checked on the payload, so updated licence values count as well.
        if (payload.participant1.drivingLicenseManually.series == null || payload.participant1.drivingLicenseManually.number == null) result.addAll(listOf("Серия и номер водительского удостоверения"))
        if (payload.participant1.drivingLicenseManually.issueDate == null) result.addAll(listOf("Дата выдачи водительского удостоверения"))

        return result
    }

}
