/*
 * Generic Room insert, update and delete methods that each DAO inherits for its own entity type.
 */
package com.ru.autoins.db.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update

interface BaseDao<T> {
    @Insert
    fun insert(vararg obj: T)

    @Insert
    fun insert(obj: T) : Long

    @Insert
    suspend fun insertAsync(obj: T) : Long

    @Update
    fun update(obj: T)

    /**
     * Returns how many rows matched the primary key and were updated, or 0 if none matched.
     */
    @Update
    suspend fun updateAsync(obj: T) : Int

    @Delete
    fun delete(obj: T)

    @Delete
    suspend fun deleteAsync(obj: T)
}
