/*
 * Holds a driving license as a Room row with an original set of four values, a parallel updated
 * set, and the owning userId.
 */
package com.ru.autoins.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "driving_licenses")
data class DrivingLicense(
    var series: String? = null,
    var number: String? = null,
    var issueDate: String? = null,
    var expiryDate: String? = null,

    var updatedSeries: String? = null,
    var updatedNumber: String? = null,
    var updatedIssueDate: String? = null,
    var updatedExpiryDate: String? = null,

    var userId: String?
) : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    /**
     * True if even one updated field is non-null.
     */
    fun isUpdated(): Boolean {
        return updatedSeries != null ||
                updatedNumber != null ||
                updatedIssueDate != null ||
                updatedExpiryDate != null
    }

    /**
     * Unlike isUpdated, needs all four original fields non-null, not just one.
     */
    fun hasEsiaData(): Boolean {
        return series != null &&
                number != null &&
                issueDate != null &&
                expiryDate != null
    }
}
