/*
 * Reads and writes driving licenses through the application database's DAO. A lookup by user id
 * creates and inserts a blank license when none is stored, so any non-null id yields a row. getAll
 * returns its results through a callback instead of a return value.
 */
package com.ru.autoins.repository

import android.os.AsyncTask
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.DrivingLicense

object DrivingLicenseRepository {

    private val db = RsaApplication.db

    suspend fun updateAsync(drivingLicense: DrivingLicense?) {
        drivingLicense?.let { db.drivingLicenseDao().updateAsync(it) }
    }

    fun getAll(completion: (List<DrivingLicense>) -> Unit) {
        // The completion runs on an AsyncTask executor thread, not on the caller's thread, so UI
        // work inside it must be posted back.
        AsyncTask.execute { completion(db.drivingLicenseDao().getAll()) }
    }

    suspend fun getDrivingLicenseForUserAsync(userId: String?): DrivingLicense? {
        if (userId == null) return null

        var drivingLicense = db.drivingLicenseDao().getDrivingLicenseForUserAsync(userId)
        if (drivingLicense == null) {
            drivingLicense = DrivingLicense(userId = userId)
            db.drivingLicenseDao().insertAsync(drivingLicense)
        }

        return drivingLicense
    }
}
