/*
 * Convert state and status strings, upper-cased under the root locale, to PolicyState and
 * PolicyStatusUse values, so "active" and "ACTIVE" match alike.
 */
package com.ru.autoins.utility

import java.util.Locale

/**
 * Any unrecognised input, including an empty string, yields TERMINATED.
 */
fun getPolicyState(state: String) = when (state.toUpperCase(Locale.ROOT)) {
    "ACTIVE" -> PolicyState.ACTIVE
    "INACTIVE" -> PolicyState.INACTIVE
    "TERMINATED" -> PolicyState.TERMINATED
    else -> PolicyState.TERMINATED
}

/**
 * Any unrecognised input falls back to UNKNOWN.
 */
fun getPolicyStatusUse(status: String) = when (status.toUpperCase(Locale.ROOT)) {
    "ACTIVE" -> PolicyStatusUse.ACTIVE
    "INACTIVE" -> PolicyStatusUse.INACTIVE
    "UNKNOWN" -> PolicyStatusUse.UNKNOWN
    else -> PolicyStatusUse.UNKNOWN
}
