/*
 * Declares the Room database over five entity tables and exposes one DAO per entity. It also holds
 * the schema steps that bring an older database file up to version 4. Each Migration names its
 * start and end version, so Room can chain them 1→2, 2→3 and 3→4 to reach the declared version.
 */
package com.ru.autoins.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ru.autoins.db.dao.AccidentDao
import com.ru.autoins.db.dao.DrivingLicenseDao
import com.ru.autoins.db.dao.PhotoDao
import com.ru.autoins.db.dao.PolicyDao
import com.ru.autoins.db.dao.UserDao
import com.ru.autoins.model.Accident
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.model.Photo
import com.ru.autoins.model.Policy
import com.ru.autoins.model.User

/**
 * The version here must equal the end version of the last migration below. exportSchema = false
 * means no schema JSON is written at build time.
 */
@Database(entities = [Accident::class, Photo::class,
    DrivingLicense::class, User::class, Policy::class], version = 4, exportSchema = false)
abstract class RsaDatabase : RoomDatabase() {
    abstract fun accidentDao(): AccidentDao
    abstract fun drivingLicenseDao(): DrivingLicenseDao
    abstract fun userDao(): UserDao
    abstract fun policyDao(): PolicyDao
    abstract fun photoDao(): PhotoDao

    companion object {
        val migration_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE cannot change existing column definitions, so the policies
                // table is rebuilt: create a table with the new schema, copy the rows, drop the
                // old table, then rename the new one.
                database.execSQL("CREATE TABLE `policies2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `policySerialKey` TEXT NOT NULL, `policyNumberKey` TEXT NOT NULL, `insurerName` TEXT NOT NULL, `policyStateSecret` INTEGER NOT NULL, `dateCreate` TEXT NOT NULL, `dateAgreementCreate` TEXT, `dateActionBeg` TEXT, `dateActionEnd` TEXT, `period1Beg` TEXT, `period1End` TEXT, `period2Beg` TEXT, `period2End` TEXT, `period3Beg` TEXT, `period3End` TEXT, `licensePlate` TEXT, `vin` TEXT, `bodyNumber` TEXT, `chassisNumber` TEXT, `markCar` TEXT, `modelCar` TEXT, `policyId` TEXT NOT NULL, `policyState` TEXT NOT NULL, `userId` TEXT, `policyName` TEXT, `isForFirstParticipant` INTEGER NOT NULL, `isDisagreeWithVIN` INTEGER NOT NULL, `isDisagreeWithBodyNumber` INTEGER NOT NULL, `isDisagreeWithChassis` INTEGER NOT NULL, `isDisagreeWithLicensePlate` INTEGER NOT NULL);")
                // SELECT * copies by column position, so the old policies table must have the same
                // column count in the same order, or the insert fails and the migration throws.
                database.execSQL("INSERT INTO `policies2` SELECT * FROM `policies`;")
                database.execSQL("DROP TABLE `policies`;")
                database.execSQL("ALTER TABLE `policies2` RENAME TO `policies`")
                // SQLite requires a non-null default when adding a NOT NULL column, so every
                // existing accident row gets 0 here.
                database.execSQL("ALTER TABLE `accidents` ADD COLUMN `isRequestedForUpload` INTEGER DEFAULT 0 NOT NULL")
                database.execSQL("ALTER TABLE `accidents` ADD COLUMN `firstParticipantPolicyTitle` TEXT DEFAULT NULL")
            }
        }

        val migration_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing accident rows start with 3600 in this column, while the columns added
                // with a NULL default stay NULL for old rows.
                database.execSQL("ALTER TABLE `accidents` ADD COLUMN `remainingTimerSeconds` INTEGER DEFAULT 3600 NOT NULL")
                database.execSQL("ALTER TABLE `accidents` ADD COLUMN `drivingLicenseTitle` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `policies` ADD COLUMN `lastUpdateDate` TEXT DEFAULT NULL")
            }
        }

        val migration_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Adds one nullable TEXT column to policies, which existing rows read as NULL.
                database.execSQL("ALTER TABLE `policies` ADD COLUMN `policyStatusTUs\u0435` TEXT DEFAULT NULL")
            }
        }
    }
}
