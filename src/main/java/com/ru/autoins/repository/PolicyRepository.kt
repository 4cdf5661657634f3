/*
 * Stores insurance policies for the current user in the application database and refreshes their
 * state from the remote API. Saving and refreshing find the stored row by serial, number and
 * current user id, and stamp lastUpdateDate from TrueTime. Delete and rename launch on a private
 * scope that runs on Dispatchers.Default, so they return before the write finishes.
 */
package com.ru.autoins.repository

import com.instacart.library.truetime.TrueTime
import com.ru.autoins.api.ApiService
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.model.Policy
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object PolicyRepository {

    val db = RsaApplication.db
    private val parentJob = Job()
    /**
     * The getter reads parentJob, which must already be set when scope is built on the next line,
     * so these declarations have to stay in this order.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    suspend fun getPoliciesAsync(isForFirstParticipant: Boolean): List<Policy>? {
        // With no current user this returns null, not an empty list. The participant filter runs
        // in memory after all of that user's policies are loaded.
        val user = UserRepository.getCurrentUserAsync() ?: return null
        return db.policyDao().getAllAsync(user.userId).filter { it.isForFirstParticipant == isForFirstParticipant }
    }

    suspend fun getPolicyAsync(policyId: String?): Policy? {
        return db.policyDao().getPolicyWithIdAsync(policyId ?: "")
    }

    fun deletePolicy(policy: Policy) {
        scope.launch { db.policyDao().delete(policy) }
    }

    suspend fun savePolicyAsync(policy: Policy) {
        val existingPolicy = db.policyDao()
            .getPolicyWithSerialAndNumberAsync(
                policy.policySerialKey,
                policy.policyNumberKey,
                UserRepository.getCurrentUserAsync()?.userId ?: ""
            )
        if (existingPolicy != null) {
            // Copying the stored id makes the update overwrite the existing row instead of adding
            // a second one with the same serial and number.
            policy.id = existingPolicy.id
            policy.apply {
                lastUpdateDate = DateFormatter.formatDate(TrueTime.now())
            }
            db.policyDao().updateAsync(policy)
        } else {
            policy.apply {
                lastUpdateDate = DateFormatter.formatDate(TrueTime.now())
            }
            db.policyDao().insertAsync(policy)
        }
    }

    suspend fun updatePolicyStatusAsync(serial: String, number: String): Boolean {
        // Returns false only when the API gives no policy. A policy that is not stored locally
        // still returns true, with nothing written.
        val policy = ApiService.getPolicyInfoAsync(serial, number) ?: return false
        val existingPolicy = db.policyDao().getPolicyWithSerialAndNumberAsync(
            serial,
            number,
            UserRepository.getCurrentUserAsync()?.userId ?: ""
        ) ?: return true
        // Only the state and timestamp are copied. Other fields of the stored row, such as a
        // user-set name, are kept.
        existingPolicy.policyState = policy.policyState
        existingPolicy.lastUpdateDate = DateFormatter.formatDate(TrueTime.now())
        db.policyDao().updateAsync(existingPolicy)
        return true
    }

    fun updatePolicyName(policy: Policy) {
        scope.launch { db.policyDao().update(policy) }
    }
}
