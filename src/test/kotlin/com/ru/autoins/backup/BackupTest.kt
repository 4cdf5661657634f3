/*
 * Checks the app's Google Drive backup and restore against the test server's Drive endpoints: a
 * backup started from the profile's settings and a restore on a wiped phone, repeated restores
 * that must add no rows and must not overwrite photo files already on the phone, and restores that
 * end false. savedBefore seeds the policies, accidents and photo tables with raw SQL and creates
 * the photo files. rows reads all three tables back. until polls a condition while it advances the
 * main looper, because backup and restore run in background tasks whose callbacks are posted to
 * the main thread. Drive clients are built either with the server's fixed bearer token or with a
 * GoogleAccountCredential.
 */
package com.ru.autoins.backup

import android.accounts.Account
import android.os.Environment
import android.os.Looper
import android.view.View
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.gson.JsonParser
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.profile.ProfileActivity
import com.ru.autoins.profile.signIn
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.stubs.host.ShadowGoogleAuthUtil
import com.ru.autoins.utility.AppPreferences
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class BackupTest : PhoneTestBase() {

    /**
     * Lazy, so the Phone is first created inside a test method, and each test instance gets its
     * own.
     */
    private val phone by lazy { Phone() }
    /**
     * The app's external pictures directory, where the seeded photo files are created and restored
     * photos must reappear.
     */
    private val pictures by lazy { phone.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!! }
    /**
     * A getter, so every call reads RsaApplication.db as it is at that moment, including after
     * phone.wipe.
     */
    private val db get() = RsaApplication.db

    /**
     * Seeds one sent accident, with isSent and isRequestedForUpload set to 1 and the timer at 0,
     * together with one policy. Each photo name becomes a file through phone.photo and a row whose
     * orderNumber is its position in the list.
     */
    private fun savedBefore(id: Int, number: String, date: String, policyNumber: String, vararg photos: String) {
        phone.sql("INSERT INTO policies (policySerialKey, policyNumberKey, insurerName, policyId, policyState, policyStateSecret, dateCreate, userId, " +
            "isForFirstParticipant, isDisagreeWithVIN, isDisagreeWithBodyNumber, isDisagreeWithChassis, isDisagreeWithLicensePlate) " +
            "VALUES ('ХХХ', '$policyNumber', 'Стенд-Страхование', '5000001', 'ACTIVE', 0, '2025-12-20', '100001', 1, 0, 0, 0, 0)")
        // The id is given explicitly, so a test can see whether restore keeps it or gives a new
        // one.
        phone.sql("INSERT INTO accidents (id, dateTimeOfAccident, userId, number, isDraft, isSent, isRequestedForUpload, remainingTimerSeconds, isDeleted) " +
            "VALUES ($id, '$date', '100001', '$number', 0, 1, 1, 0, 0)")
        photos.forEachIndexed { i, name ->
            phone.photo(name)
            phone.sql("INSERT INTO photo (accidentId, section, path, orderNumber, partListIndex, detailTitle, comment) " +
                "VALUES ($id, 0, '{pictures}/$name', $i, 0, 'Общий вид', '')")
        }
    }

    /**
     * Runs the reads on Dispatchers.IO instead of the test's thread and returns policies,
     * accidents and photos as one Triple.
     */
    private fun rows() = runBlocking(Dispatchers.IO) { Triple(db.policyDao().getAll(), db.accidentDao().getAll(), db.photoDao().getAll()) }

    /** Lets the app's background work and its main-thread callbacks run until [what] gives a value. */
    private fun <T> until(what: () -> T?): T {
        // Deadline of 20 seconds. Each turn checks the condition, advances the main looper by 20
        // ms, then sleeps 20 ms so background threads can progress.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Any non-null value ends the wait, which is why every caller wraps its condition in
            // takeIf and gets null until the condition holds.
            what()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Fails the test instead of waiting forever.
        throw AssertionError("timed out")
    }

    /**
     * The uploaded database.json as text, or null while no such file exists on the server.
     */
    private fun driveJson(): String? = server.driveFiles.firstOrNull { it.name == "database.json" }?.bytes?.let { String(it) }

    @Test
    fun backupThenRestoreOnANewPhone() {
        // Accident 5: earlier ones were deleted; on the new phone it becomes accident 1.
        savedBefore(5, "77-000123", "2025-03-01 10:15:00", "0123456789", "IMG_backup_1.jpg")
        // The original bytes, compared later with both the uploaded copy and the restored file.
        val jpeg = File(pictures, "IMG_backup_1.jpg").readBytes()
        val profile = phone.signIn()
        profile.findViewById<View>(R.id.settings).performClick() // the row is hidden on purpose
        phone.settle()
        // Turns the backup switch on; phone.google(true) then answers the Google account step.
        phone.tap("swithButton")
        phone.google(true)

        // Tables go as JSON strings inside one JSON object; the photo goes as it is.
        val tables = JsonParser.parseString(until { driveJson()?.takeIf { "77-000123" in it } }).asJsonObject
        assertEquals(setOf("policies", "accidents", "photos"), tables.keySet())
        // The policies value is itself a JSON string, so it is parsed a second time.
        assertTrue(JsonParser.parseString(tables["policies"].asString).asJsonArray.any { it.asJsonObject["policyNumberKey"].asString == "0123456789" })
        val uploaded = until { server.driveFiles.firstOrNull { it.name == "IMG_backup_1.jpg" } }
        // The photo must sit in the app data space with a JPEG MIME type, and its bytes must match
        // the original.
        assertEquals("appDataFolder" to "image/jpeg", uploaded.space to uploaded.mimeType)
        assertArrayEquals(jpeg, uploaded.bytes)

        // The same user on a new phone: backup on and the terms come back with Android's backup.
        phone.wipe()
        // commit, not apply, writes the preferences synchronously, so they are on disk before the
        // app launches.
        AppPreferences.store.edit().putBoolean(AppPreferences.TERMS_ACCEPTED, true).putBoolean(AppPreferences.ENABLE_BACKUP, true).commit()
        phone.launch()
        phone.top!!.findViewById<View>(R.id.sign_in_button).performClick() // shown only to a returning PIN user
        phone.settle()
        phone.web("Иванов")
        // The PIN is typed and confirmed three times; after that the profile must be the top
        // screen.
        repeat(3) {
            phone.type("pinInput", "1234")
            phone.tap("pinConfirmButton")
        }
        assertTrue(phone.top is ProfileActivity)
        phone.google(true)

        // Polls until both the restored photo file and at least one photo row exist.
        val (policies, accidents, photos) = until { rows().takeIf { File(pictures, "IMG_backup_1.jpg").exists() && it.third.isNotEmpty() } }
        assertEquals(listOf("0123456789"), policies.map { it.policyNumberKey })
        assertEquals(listOf("77-000123" to "100001"), accidents.map { it.number to it.userId })
        // The photo row must point at whatever id the restored accident got, and its path is now
        // absolute under the pictures directory.
        assertEquals(listOf(accidents[0].id to "${pictures.path}/IMG_backup_1.jpg"), photos.map { it.accidentId to it.path })
        // The file may exist before it is fully written, so this waits for its full length before
        // the bytes are compared.
        until { File(pictures, "IMG_backup_1.jpg").takeIf { it.length() == jpeg.size.toLong() } }
        assertArrayEquals(jpeg, File(pictures, "IMG_backup_1.jpg").readBytes())
    }

    @Test
    fun restoreAddsNoDuplicatesAndKeepsPhotoFiles() {
        savedBefore(7, "77-000777", "2025-04-02 08:30:00", "4567890123", "IMG_rules_1.jpg", "IMG_rules_2.jpg")
        // The Drive client sends the server's fixed token on every request and uses the test
        // server as its root URL, so no Google sign-in is involved.
        val drive = Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance()) { it.headers.authorization = "Bearer ${server.driveToken}" }
            .setRootUrl(server.driveRootUrl).build()
        val helper = BackupHelper(GoogleDriveServiceHelper(drive, SpaceTypeEnum.APP_FOLDER, phone.app))
        helper.backupDb()
        helper.backupAllPhotos()
        // Both waits are needed: restore must find the database and the second photo already on
        // the server.
        until { driveJson()?.takeIf { "77-000777" in it } }
        val second = until { server.driveFiles.firstOrNull { it.name == "IMG_rules_2.jpg" } }
        // Snapshot taken before the restores, to compare ids and paths afterwards.
        val before = rows()

        // The first photo was changed on the phone, the second one lost.
        File(pictures, "IMG_rules_1.jpg").writeText("kept")
        File(pictures, "IMG_rules_2.jpg").delete()
        // Restoring twice shows that a repeated restore adds no rows. Each Task must complete with
        // the result true.
        repeat(2) {
            val restored: Task<Boolean> = helper.restoreDb()
            assertTrue(until { restored.takeIf { it.isComplete }?.result })
        }
        helper.restoreAllPhotos()
        // Only the deleted photo is brought back; the wait ends once it has the full uploaded
        // length.
        until { File(pictures, "IMG_rules_2.jpg").takeIf { it.length() == second.bytes.size.toLong() } }

        // The changed file keeps its local text, so restore does not overwrite a photo that
        // already exists.
        assertEquals("kept", File(pictures, "IMG_rules_1.jpg").readText())
        val after = rows()
        assertEquals(before.first.map { it.policyNumberKey }, after.first.map { it.policyNumberKey })
        assertEquals(before.second.map { it.id to it.number }, after.second.map { it.id to it.number })
        assertEquals(before.third.map { it.id to it.path }, after.third.map { it.id to it.path })
    }

    @Test
    fun restoreEndsFalseWithNoBackupOrWhenDriveAccessWasRevoked() {
        // The user's own Drive space holds no backup.
        val drive = Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance()) { it.headers.authorization = "Bearer ${server.driveToken}" }
            .setRootUrl(server.driveRootUrl).build()
        // DRIVE_FOLDER points the helper at the user's own Drive space, which holds no backup, so
        // the restore Task completes with false.
        val noBackup = BackupHelper(GoogleDriveServiceHelper(drive, SpaceTypeEnum.DRIVE_FOLDER, phone.app)).restoreDb()
        assertFalse(until { noBackup.takeIf { it.isComplete }?.result })

        // Drive for the Google account, as the profile builds it; Play services now want consent again.
        ShadowGoogleAuthUtil.accessRevoked = true
        // The credential asks for the app data scope for the phone's Google account.
        val credential = GoogleAccountCredential.usingOAuth2(phone.app, listOf(DriveScopes.DRIVE_APPDATA)).setSelectedAccount(Account(Phone.GOOGLE_ACCOUNT, "com.google"))
        val helper = GoogleDriveServiceHelper(Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(server.driveRootUrl).build(), SpaceTypeEnum.APP_FOLDER, phone.app)
        val refused = BackupHelper(helper).restoreDb()
        assertFalse(until { refused.takeIf { it.isComplete }?.result })
        // Queried directly, the same helper's Task ends with UserRecoverableAuthIOException as its
        // exception instead of a result.
        val listing = helper.queryFiles("image/jpeg")
        assertTrue(until { listing.takeIf { it.isComplete }?.exception } is UserRecoverableAuthIOException)
    }
}
