/*
 * Stores an insurance policy as a Room row in the policies table and as a Serializable object. Its
 * status checks compare policyState with fixed strings and, for "INACTIVE", compare the parsed
 * start date with the current time.
 */
package com.ru.autoins.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ru.autoins.helpers.DateFormatter
import java.io.Serializable
import java.util.Date

@Entity(tableName = "policies")
data class Policy (
    val policySerialKey: String,
    val policyNumberKey: String,
    val insurerName: String,
    val policyStateSecret: Boolean,
    val dateCreate: String,
    val dateAgreementCreate: String?,
    val dateActionBeg: String?,
    val dateActionEnd: String?,
    val period1Beg: String?,
    val period1End: String?,
    val period2Beg: String?,
    val period2End: String?,
    val period3Beg: String?,
    val period3End: String?,
    val licensePlate: String?,
    val vin: String?,
    val bodyNumber: String?,
    val chassisNumber: String?,
    var markCar: String?,
    var modelCar: String?,

    val policyId: String,
    var policyState : String,
    var policyStatusTUsе: String?,
    var userId: String? = null,
    var policyName: String?,

    var isForFirstParticipant: Boolean = true,
    var isDisagreeWithVIN: Boolean = false,
    var isDisagreeWithBodyNumber: Boolean = false,
    var isDisagreeWithChassis: Boolean = false,
    var isDisagreeWithLicensePlate: Boolean = false,

    var lastUpdateDate: String? = null
): Serializable {
    /**
     * Room fills id on insert. It is declared outside the constructor, so equals, hashCode and
     * copy ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    fun getBeginningDate(): Date? {
        // The elvis return exits with null when dateActionBeg is null, so stringToDate never
        // receives null.
        return DateFormatter.stringToDate(this.dateActionBeg ?: return null)
    }

    fun getEndingDate(): Date? {
        return DateFormatter.stringToDate(this.dateActionEnd ?: return null)
    }

    fun isActive(): Boolean{
        if(this.policyState == "ACTIVE")
            return true
        else if(this.policyState == "INACTIVE" && this.getBeginningDate()?.let { it.compareTo(Date()) >= 0 } == true)
            return true
        else
            return false
    }

    fun isTerminated(): Boolean{
        return policyState == "TERMINATED"
    }

    fun isAvailableForAccidentRegistration() : Boolean{
        if(this.policyState == "ACTIVE")
            return true
        else if(this.policyState == "INACTIVE" && this.getBeginningDate()?.let { it.compareTo(Date()) <= 0 } == true)
            return true
        else
            return false
    }
}
