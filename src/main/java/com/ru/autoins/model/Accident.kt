/*
 * Stores one accident report as a row in the Room table "accidents", and is Serializable so the
 * whole object can be passed around. Its state is worked out from the draft and sent flags rather
 * than stored.
 */
package com.ru.autoins.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.instacart.library.truetime.TrueTime
import com.ru.autoins.helpers.DateFormatter
import java.io.Serializable

/**
 * The date defaults to the current TrueTime moment formatted by DateFormatter, and only date
 * carries Expose. remainingTimerSeconds starts at 3,600, which is one hour.
 */
@Entity(tableName = "accidents")
data class Accident(
    @Expose
    @ColumnInfo(name = "dateTimeOfAccident")
    var date: String = DateFormatter.formatDateTime(TrueTime.now()),
    var userDate: String? = null,
    val userId: String,
    var number: String? = null,
    var address: String? = null,
    val isDraft: Boolean = false,
    var isSent: Boolean = false,
    var lat: Double? = null,
    var lon: Double? = null,
    var firstParticipantPolicyTitle: String? = null,
    var secondParticipantPolicySerial: String? = null,
    var secondParticipantPolicyNumber: String? = null,
    var comment: String? = null,
    var firstParticipantPolicyId: String? = null,
    var secondParticipantPolicyId: String? = null,
    var firstParticipantVehicleType: String? = null,
    var secondParticipantVehicleType: String? = null,
    var editAddress: String? = null,
    var isRequestedForUpload: Boolean = false,
    var remainingTimerSeconds: Long = 3_600,
    var drivingLicenseTitle: String? = null
) : Serializable {
    /**
     * Kept out of the constructor, so the id stays null until Room inserts the row and generates
     * one.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    /** Soft-delete flag: the user's lists leave out rows with it set. */
    var isDeleted: Boolean = false

    val state: AccidentState
        get() {
            // isDraft is checked first, so a row with both flags set reports DRAFT. A row with
            // neither flag set reports UPLOADING.
            return if (isDraft) AccidentState.DRAFT
            else if (isSent) AccidentState.DONE
            else AccidentState.UPLOADING
        }
}
