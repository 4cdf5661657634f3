package com.ru.autoins.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A signed-in user; the row's id column holds the user's id from the server.
 */
@Entity(tableName = "users")
data class User(
    val name: String,
    @PrimaryKey
    @ColumnInfo(name = "id")
    val userId: String
)
