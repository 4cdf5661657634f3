/*
 * Builds a database by hand with the version 1 schema, fills it with one accident and one policy,
 * and marks it as version 1. It then opens the file with Room and the three migrations and checks
 * that both rows survive and that the added columns hold their expected values. The raw database
 * is closed by use before Room touches the file, and Room runs the migration chain when the first
 * query opens it.
 */
package com.ru.autoins.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.app.RsaApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MigrationTest : PhoneTestBase() {

    @Test
    fun versionOneDatabaseMigratesToFourKeepingItsRows() {
        val context = RsaApplication.instance
        // Any file left from an earlier run is deleted so the version 1 tables are created fresh.
        // mkdirs makes sure the databases directory exists.
        val file = context.getDatabasePath("old-database").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `accidents` (`dateTimeOfAccident` TEXT NOT NULL, `userDate` TEXT, `userId` TEXT NOT NULL, `number` TEXT, `address` TEXT, `isDraft` INTEGER NOT NULL, `isSent` INTEGER NOT NULL, `lat` REAL, `lon` REAL, `secondParticipantPolicySerial` TEXT, `secondParticipantPolicyNumber` TEXT, `comment` TEXT, `firstParticipantPolicyId` TEXT, `secondParticipantPolicyId` TEXT, `firstParticipantVehicleType` TEXT, `secondParticipantVehicleType` TEXT, `editAddress` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `isDeleted` INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE `photo` (`accidentId` INTEGER NOT NULL, `section` INTEGER NOT NULL, `path` TEXT NOT NULL, `orderNumber` INTEGER NOT NULL, `partListIndex` INTEGER NOT NULL, `iconIndex` INTEGER, `detailTitle` TEXT NOT NULL, `comment` TEXT NOT NULL, `remoteGuid` TEXT, `photoDisclaimerTitle` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)")
            v1.execSQL("CREATE TABLE `driving_licenses` (`series` TEXT, `number` TEXT, `issueDate` TEXT, `expiryDate` TEXT, `updatedSeries` TEXT, `updatedNumber` TEXT, `updatedIssueDate` TEXT, `updatedExpiryDate` TEXT, `userId` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)")
            v1.execSQL("CREATE TABLE `users` (`name` TEXT NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`id`))")
            v1.execSQL("CREATE TABLE `policies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `policySerialKey` TEXT, `policyNumberKey` TEXT, `insurerName` TEXT, `policyStateSecret` INTEGER, `dateCreate` TEXT, `dateAgreementCreate` TEXT, `dateActionBeg` TEXT, `dateActionEnd` TEXT, `period1Beg` TEXT, `period1End` TEXT, `period2Beg` TEXT, `period2End` TEXT, `period3Beg` TEXT, `period3End` TEXT, `licensePlate` TEXT, `vin` TEXT, `bodyNumber` TEXT, `chassisNumber` TEXT, `markCar` TEXT, `modelCar` TEXT, `policyId` TEXT, `policyState` TEXT, `userId` TEXT, `policyName` TEXT, `isForFirstParticipant` INTEGER, `isDisagreeWithVIN` INTEGER, `isDisagreeWithBodyNumber` INTEGER, `isDisagreeWithChassis` INTEGER, `isDisagreeWithLicensePlate` INTEGER)")
            // Only the required columns are filled. The others stay NULL, and the checks below
            // read some of them.
            v1.execSQL("INSERT INTO accidents (dateTimeOfAccident, userId, isDraft, isSent, isDeleted) VALUES (?, ?, 0, 1, 0)", arrayOf("2024-03-01 10:00:00", "100001"))
            // A positional insert: NULL lets AUTOINCREMENT assign the id, and the values follow
            // the column order of the CREATE TABLE above, which puts 'Мой' in policyName.
            v1.execSQL("INSERT INTO policies VALUES (NULL, 'ХХХ', '0123456789', 'Страховщик', 0, '2024-01-01', NULL, '2024-01-01', '2025-01-01', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '5000001', 'ACTIVE', '100001', 'Мой', 1, 0, 0, 0, 0)")
            // Room reads this user_version to choose which migrations to run, here 1 to 2, 2 to 3
            // and 3 to 4.
            v1.version = 1
        }

        // Room opens the file lazily, at the first query below, and runs the migrations at that
        // point.
        val db = Room.databaseBuilder(context, RsaDatabase::class.java, "old-database")
            .addMigrations(RsaDatabase.migration_1_2, RsaDatabase.migration_2_3, RsaDatabase.migration_3_4)
            .build()
        runBlocking(Dispatchers.IO) {
            // single throws unless the migrated table holds exactly one row.
            val accident = db.accidentDao().getAll().single()
            assertEquals("2024-03-01 10:00:00", accident.date)
            // Columns added by the migrations: the timer starts at 3600 seconds, upload is not
            // requested, and the licence title is null.
            assertEquals(3600L, accident.remainingTimerSeconds)
            assertEquals(false, accident.isRequestedForUpload)
            assertNull(accident.drivingLicenseTitle)
            val policy = db.policyDao().getAll().single()
            assertEquals("Мой", policy.policyName)
            // The new policy columns come out null for the old row.
            assertNull(policy.lastUpdateDate)
            assertNull(policy.policyStatusTUsе)
        }
        // Closes the Room database so that no open handle outlives the test.
        db.close()
    }
}
