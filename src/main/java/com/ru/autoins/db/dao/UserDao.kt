/*
 * Room DAO that adds one suspending lookup of a users row by its id, returning null when no row
 * matches.
 */
package com.ru.autoins.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.ru.autoins.model.User

@Dao
abstract class UserDao : BaseDao<User> {
    @Query("SELECT * FROM users WHERE id = :userId")
    abstract suspend fun getUserAsync(userId: String) : User?
}
