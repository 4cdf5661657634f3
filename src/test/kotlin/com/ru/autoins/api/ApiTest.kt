/*
 * Checks the app's API layer and repositories against the test server: policy lookup, fetching the
 * user and licence after sign-in, accident registration with photo upload, how a refused
 * connection is reported, and the upload service handling two accidents in turn. A sign-in code
 * comes from the server's approve page through signInCode and is stored with
 * AuthRepository.setUserCode, which must happen before UserRepository.fetchUserDataAsync can use
 * it. Each result is checked in the returned values and also in the Room database or in the
 * accidents and files the server recorded.
 */
package com.ru.autoins.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_DETAILS
import com.ru.autoins.model.AccidentInfoSection.FIRST_PARTICIPANT_NUMBER
import com.ru.autoins.model.AccidentInfoSection.GENERAL_PERSPECTIVES
import com.ru.autoins.model.AccidentInfoSection.SECOND_PARTICIPANT_NUMBER
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.AuthRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.Result
import com.ru.autoins.utility.UploadPhotoService
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : PhoneTestBase() {

    /** The one-time code that the sign-in stand-in's page gives when it approves this user. */
    private fun signInCode(userId: String): String {
        // The approve URL names the app's guid and the user to approve, and the server answers
        // with a redirect.
        val page = URL("${server.baseUrl}esia/approve?guid=${AppPreferences.guid}&user=$userId").openConnection() as HttpURLConnection
        // With redirects off, the response keeps its Location header, which carries the code.
        // getHeaderField below is what actually makes the connection.
        page.instanceFollowRedirects = false
        // The !! fails the test with a NullPointerException if the redirect carries no code
        // parameter.
        return Uri.parse(page.getHeaderField("Location")).getQueryParameter("code")!!
    }

    @Test
    fun policyIsFoundBySeriesAndNumberAndTheSeriesAreListed() = runBlocking {
        // The !! fails the test if the lookup gives null; for a known series and number the policy
        // id, insurer and plate must match.
        val policy = ApiService.getPolicyInfoAsync("ХХХ", "0123456789")!!
        assertEquals(listOf("5000001", "Стенд-Страхование", "А123ВС77"), listOf(policy.policyId, policy.insurerName, policy.licensePlate))
        // A number the server does not know gives null, not an error.
        assertNull(ApiService.getPolicyInfoAsync("ХХХ", "1234567890"))
        // The cast throws ClassCastException on any result other than Result.Success, so an error
        // result fails the test. The series must come back in exactly this order.
        assertEquals(listOf("ЕЕЕ", "ККК", "МММ", "ХХХ"), (ApiService.getPolicySerialsAsync() as Result.Success).data)
    }

    @Test
    fun fetchUserDataStoresTheUserAndLicenceOrGivesTheRefusal() = runBlocking {
        val code = signInCode("100001")
        AuthRepository.setUserCode(code)
        // fetchUserDataAsync gives a Triple of user, licence and error message. On success the
        // message is null.
        val (user, licence, message) = UserRepository.fetchUserDataAsync()
        assertNull(message)
        // The returned user and licence must equal the rows read back from Room, so the fetch
        // stores them as well as returning them.
        assertEquals(user, RsaApplication.db.userDao().getUserAsync("100001"))
        assertEquals(licence, RsaApplication.db.drivingLicenseDao().getDrivingLicenseForUserAsync("100001"))
        // Dates are plain ISO strings, not parsed dates.
        assertEquals(listOf("77 16", "123456", "2016-05-20", "2036-05-20"), listOf(licence!!.series, licence.number, licence.issueDate, licence.expiryDate))

        // A code used once is refused with the server's own message.
        assertEquals(Triple(null, null, "Код авторизации недействителен"), UserRepository.fetchUserDataAsync())
        // Each of these user ids makes the server refuse. The app's message only has to contain
        // the server's text, so extra wording around it is allowed.
        val refusals = mapOf(
            "100003" to "учетная запись на портале “Госуслуги” не является подтвержденной",
            "100004" to "Ошибка при получении данных от портала “Госуслуги“",
            "100005" to "Портал “Госуслуги“ временно недоступнен"
        )
        for ((userId, text) in refusals) {
            AuthRepository.setUserCode(signInCode(userId))
            val refused = UserRepository.fetchUserDataAsync()
            // On a refusal both user and licence are null, and no user row is written (checked two
            // lines down).
            assertEquals(listOf(null, null), listOf(refused.first, refused.second))
            // assertTrue's first argument is its failure message, so a mismatch shows the actual
            // text.
            assertTrue(refused.third!!, refused.third!!.contains(text))
            assertNull(RsaApplication.db.userDao().getUserAsync(userId))
        }

        // Signing in again replaces the user's licence rather than adding one.
        AuthRepository.setUserCode(signInCode("100001"))
        UserRepository.fetchUserDataAsync()
        // getAllAsync counts every user's licences, so a count of one also proves that the refused
        // users wrote none.
        assertEquals(1, RsaApplication.db.drivingLicenseDao().getAllAsync().size)
    }

    @Test
    fun accidentIsRefusedUntilItsPhotosAreUploadedThenRegistered() = runBlocking {
        // The vehicle types and both policy ids are set on the active accident, and saveAsync then
        // writes them before any photo is added.
        AccidentRepository.startAsync("100001")
        AccidentRepository.setFirstParticipantVehicleType("Легковой автомобиль")
        AccidentRepository.setSecondParticipantVehicleType("Грузовой автомобиль")
        AccidentRepository.activeAccident!!.apply {
            firstParticipantPolicyId = "5000001"
            secondParticipantPolicyId = "5000002"
        }
        AccidentRepository.saveAsync()
        // Six slots: three in GENERAL_PERSPECTIVES and one each in three other sections. The
        // progress list below expects one callback per slot.
        val slots = listOf(GENERAL_PERSPECTIVES to 0, GENERAL_PERSPECTIVES to 1, GENERAL_PERSPECTIVES to 2,
            FIRST_PARTICIPANT_NUMBER to 0, SECOND_PARTICIPANT_NUMBER to 0, FIRST_PARTICIPANT_DETAILS to 0)
        for ((section, index) in slots) {
            val file = File.createTempFile("photo", ".jpg")
            // A blank 640x480 RGB image is written as JPEG, so each upload has real JPEG bytes to
            // check.
            ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file)
            AccidentRepository.addPhotoAsync(PhotoInfo(section = section.ordinal, indexInSection = index, filePath = file.path, partListIndex = 7))
        }
        // The licence is inserted straight into Room instead of through fetchUserDataAsync, so
        // this test needs no sign-in code.
        RsaApplication.db.drivingLicenseDao().insertAsync(
            DrivingLicense("77 16", "123456", "2016-05-20", "2036-05-20", userId = "100001")
        )
        // This is the server's count before this test's calls, so the checks below depend only on
        // what this test registers.
        val registered = server.accidents.size

        // The server refuses photo ids it never issued (the app tries 5 times, 2 s apart).
        assertTrue(runCatching { ApiService.registerAccidentAsync() }.isFailure)
        // The failed attempts must not leave a registered accident behind.
        assertEquals(registered, server.accidents.size)

        val progress = mutableListOf<Int>()
        // sendPhotos reports how many photos are done so far. The expected list proves that each
        // of the six photos reports once, in order.
        AccidentRepository.sendPhotos { done, _ -> progress += done }
        assertEquals(listOf(1, 2, 3, 4, 5, 6), progress)
        for (photo in AccidentRepository.getActiveAccidentPhotosAsync()) {
            // After sending, each photo has a remoteGuid issued by the server. getValue throws if
            // the server holds no file for it, and the FF D8 start-of-image marker shows that what
            // arrived is a JPEG.
            val uploaded = server.uploadedFiles.getValue(photo.remoteGuid!!).readBytes()
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), uploaded.take(2))
        }

        // With every photo uploaded, registration succeeds and returns the accident number.
        // Exactly one accident is added despite the earlier failed tries.
        val number = (ApiService.registerAccidentAsync() as Result.Success).data.DTPNumber
        assertEquals(registered + 1, server.accidents.size)
        assertTrue(number!!.matches(Regex("\\d{8}")))
    }

    @Test
    fun aRefusedConnectionFailsTheCallWithTheNetworkMessage() {
        // Binding port 0 gets a free port, and use closes it at once, so a connection to it is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The future completes with the exception, or with null if a response arrives, so that
        // case fails the type check below instead of hanging.
        val failure = CompletableFuture<IOException>()
        // Enqueued, as the app's calls are: the failure reaches the call, not the client's thread.
        OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor {}).build()
            .newCall(Request.Builder().url("http://127.0.0.1:$closedPort/").build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { failure.complete(e) }
                override fun onResponse(call: Call, response: Response) { failure.complete(null) }
            })
        // Waits up to 10 seconds. On a timeout get throws TimeoutException and the test fails.
        val e = failure.get(10, TimeUnit.SECONDS)
        // The interceptor turns the refused connection into a NetworkException that carries this
        // message.
        assertTrue(e is NetworkException)
        assertEquals("Нет соединения сети", e.message)
    }

    @Test
    fun photosOfTwoAccidentsSentOneAfterTheOtherAreAllUploaded() {
        val phone = Phone()
        // Accident 1 gets one photo and accident 2 gets three (photos * 2 - 1). The active
        // accident is cleared before each start, and each block returns the id of the accident it
        // started.
        val ids = (1..2).map { photos ->
            runBlocking {
                AccidentRepository.activeAccident = null
                AccidentRepository.startAsync("100001")
                repeat(photos * 2 - 1) { index ->
                    val file = File.createTempFile("photo", ".jpg")
                    ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file)
                    AccidentRepository.addPhotoAsync(PhotoInfo(section = GENERAL_PERSPECTIVES.ordinal, indexInSection = index, filePath = file.path))
                }
                AccidentRepository.activeAccident!!.id!!
            }
        }
        // Each broadcast overwrites the entry for its accident, so the map ends with the latest
        // state of each accident.
        val reports = mutableMapOf<Int, String>()
        AccidentActivity.registerUploadReceiver(phone.app, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The id defaults to -1 when the intent lacks it. The failure extra is checked
                // first; otherwise a true result means sent, and anything else is still sending.
                reports[intent.getIntExtra("accidentId", -1)] = when {
                    intent.hasExtra(UploadPhotoService.EXTRA_KEY_UPLOAD_FAILED) -> "failed"
                    intent.getBooleanExtra(UploadPhotoService.EXTRA_KEY_RESULT, false) -> "sent"
                    else -> "sending"
                }
            }
        })
        // The second start reaches the service while it still uploads the first accident's photo.
        ids.forEach { AccidentActivity.startUpload(phone.app, it) }
        // phone.wait lets the service and the broadcasts run. Both accidents must end as sent, and
        // no other id may appear in the map.
        phone.wait(5.0)
        assertEquals(mapOf(ids[0] to "sent", ids[1] to "sent"), reports)
    }
}
