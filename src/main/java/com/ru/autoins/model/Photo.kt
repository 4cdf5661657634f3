/*
 * Describes one stored photo as a Room row, tied to an accident and section, with a local path and
 * optional remoteGuid.
 */
package com.ru.autoins.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import java.io.Serializable

@Entity(tableName = "photo")
data class Photo(
    @Expose
    val accidentId: Int,
    val section: Int,
    var path: String,
    @ColumnInfo(name = "orderNumber")
    var order: Int,
    val partListIndex: Int,
    val iconIndex: Int?,
    val detailTitle: String,
    var comment: String,
    var remoteGuid: String? = null,
    var photoDisclaimerTitle: String? = null
) : Serializable {

    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

}
