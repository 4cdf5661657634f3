/*
 * Room DAO for the policies table that matches a policy by serial and number or by id, or lists
 * all policies. In the user-scoped queries, rows with an empty userId are returned to every user
 * alongside that user's own.
 */
package com.ru.autoins.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.ru.autoins.model.Policy

@Dao
abstract class PolicyDao : BaseDao<Policy> {
    @Query("SELECT * FROM policies WHERE policyNumberKey = :policyNumberKey AND policySerialKey = :policySerialKey")
    abstract fun getPolicyWithSerialAndNumber(policySerialKey: String, policyNumberKey: String): Policy?

    @Query("SELECT * FROM policies WHERE policyNumberKey = :policyNumberKey AND policySerialKey = :policySerialKey " +
            "AND (userId = :userId OR userId = '')")
    /**
     * Unlike the blocking variant above, this query limits matches to the given user or to unowned
     * rows whose userId is ''.
     */
    abstract suspend fun getPolicyWithSerialAndNumberAsync(policySerialKey: String, policyNumberKey: String,
                                                        userId: String): Policy?

    @Query("SELECT * FROM policies WHERE id = :policyId")
    abstract fun getPolicyWithId(policyId: String): Policy?

    @Query("SELECT * FROM policies WHERE id = :policyId")
    abstract suspend fun getPolicyWithIdAsync(policyId: String) : Policy?

    @Query("SELECT * FROM policies")
    abstract fun getAll(): List<Policy>

    /**
     * With the default "" both conditions test for '', so only unowned policies come back.
     */
    @Query("SELECT * FROM policies WHERE userId = :userId OR userId = ''")
    abstract suspend fun getAllAsync(userId: String = ""): List<Policy>

    /**
     * Removes every row, whatever its userId.
     */
    @Query("DELETE FROM policies")
    abstract fun deleteAll()
}
