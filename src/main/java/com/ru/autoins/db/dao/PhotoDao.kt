/*
 * Room DAO for photo rows tied to an accident, optionally narrowed to a section and to one order
 * slot within it, plus a lookup by file path.
 */
package com.ru.autoins.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.ru.autoins.model.Photo

@Dao
abstract class PhotoDao : BaseDao<Photo>{
    /**
     * Row order is unspecified here; only the section query below sorts by orderNumber.
     */
    @Query("SELECT * FROM photo WHERE accidentId=:accidentId")
    abstract fun getPhotos(accidentId: Int): List<Photo>

    @Query("SELECT * FROM photo")
    abstract fun getAll(): List<Photo>

    @Query("SELECT * FROM photo WHERE accidentId=:accidentId")
    abstract suspend fun getPhotosAsync(accidentId: Int): List<Photo>

    @Query("SELECT * FROM photo WHERE accidentId=:accidentId AND section=:section ORDER BY orderNumber")
    abstract suspend fun getPhotosAsync(accidentId: Int, section: Int): List<Photo>

    /**
     * Returns a list because nothing in this query stops several rows from sharing one accident,
     * section and order. An empty list means no photo is stored there.
     */
    @Query("SELECT * FROM photo WHERE accidentId=:accidentId AND section=:section AND orderNumber=:order")
    abstract suspend fun getPhotosAsync(accidentId: Int, section: Int, order: Int): List<Photo>

    /**
     * Null when no row has this path.
     */
    @Query("SELECT * FROM photo WHERE path=:path")
    abstract fun getPhotoByPath(path: String): Photo?
}
