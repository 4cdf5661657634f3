/*
 * Room DAO for the accidents table with lookups by id, by a date pattern and by user. The by-date
 * and per-user queries skip rows whose isDeleted is non-zero.
 */
package com.ru.autoins.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.ru.autoins.model.Accident

@Dao
abstract class AccidentDao : BaseDao<Accident> {
    /**
     * There is no isDeleted filter here, so a soft-deleted accident is still returned by its id.
     */
    @Query("SELECT * FROM accidents WHERE id = :id")
    abstract fun getAccident(id: Int): Accident?

    @Query("SELECT * FROM accidents WHERE id = :id")
    abstract suspend fun getAccidentAsync(id: Int): Accident?

    @Query("SELECT * FROM accidents WHERE dateTimeOfAccident LIKE :date AND isDeleted=0 LIMIT 1")
    abstract fun getAccidentByDate(date: String): Accident?

    @Query("SELECT * FROM accidents WHERE userId = :userId AND isDeleted=0")
    abstract fun getAll(userId: String): List<Accident>

    /**
     * Unfiltered: returns every user's accidents, deleted ones included.
     */
    @Query("SELECT * FROM accidents")
    abstract fun getAll(): List<Accident>

    @Query("SELECT * FROM accidents WHERE userId = :userId AND isDeleted=0")
    abstract suspend fun getAllAsync(userId: String): List<Accident>
}
