/*
 * Room DAO that reads driving_licenses rows by series and number, by owning user, by row id, or
 * all at once. Inserts, updates and deletes come from BaseDao.
 */
package com.ru.autoins.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.ru.autoins.model.DrivingLicense

@Dao
abstract class DrivingLicenseDao : BaseDao<DrivingLicense>{
    /**
     * Series and number must both match. With no matching row the result is null, and when several
     * rows match Room returns the first.
     */
    @Query("SELECT * FROM driving_licenses WHERE series = :series AND number = :number")
    abstract fun getDrivingLicense(series: String, number: String) : DrivingLicense?

    @Query("SELECT * FROM driving_licenses WHERE series = :series AND number = :number")
    abstract suspend fun getDrivingLicenseAsync(series: String, number: String) : DrivingLicense?

    @Query("SELECT * FROM driving_licenses WHERE userId = :id")
    abstract fun getDrivingLicenseForUser(id: String) : DrivingLicense?

    @Query("SELECT * FROM driving_licenses WHERE userId = :id")
    abstract suspend fun getDrivingLicenseForUserAsync(id: String) : DrivingLicense?

    @Query("SELECT * FROM driving_licenses WHERE id = :id")
    abstract fun getDrivingLicenseById(id: Int) : DrivingLicense?

    @Query("SELECT * FROM driving_licenses")
    abstract fun getAll() : List<DrivingLicense>

    /**
     * Suspending twin of getAll(); Room runs it on its own background executor.
     */
    @Query("SELECT * FROM driving_licenses")
    abstract suspend fun getAllAsync() : List<DrivingLicense>
}
