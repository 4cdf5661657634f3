/*
 * Checks, case by case, how a policy's state and beginning date together decide isActive and
 * isAvailableForAccidentRegistration. The helper policy fixes every other field, and past and
 * future are dates ten days either side of now, formatted by DateFormatter like the policy's own
 * dates.
 */
package com.ru.autoins.model

import com.ru.autoins.helpers.DateFormatter
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class PolicyRulesTest {

    private fun policy(state: String, begins: String?) = Policy(
        "ХХХ", "0123456789", "Страховщик", false, "2025-01-01", null, begins, null,
        null, null, null, null, null, null, null, null, null, null, null, null,
        "1", state, null, policyName = null
    )

    /**
     * Derived from the clock when each test instance is built, so no case depends on a fixed
     * calendar date.
     */
    private val past = DateFormatter.formatDate(Date(System.currentTimeMillis() - 86_400_000L * 10))
    private val future = DateFormatter.formatDate(Date(System.currentTimeMillis() + 86_400_000L * 10))

    @Test
    fun activeAndAvailableFollowStateAndBeginningDate() {
        // state, start date -> isActive, isAvailableForAccidentRegistration
        val cases = listOf(
            Triple("ACTIVE", null, true to true),
            Triple("INACTIVE", future, true to false),
            Triple("INACTIVE", past, false to true),
            Triple("INACTIVE", null, false to false),
            Triple("TERMINATED", past, false to false)
        )
        for ((state, begins, expected) in cases) {
            val p = policy(state, begins)
            // The message names the state and date, so a failure shows which case broke.
            assertEquals("$state $begins", expected, p.isActive() to p.isAvailableForAccidentRegistration())
        }
    }
}
