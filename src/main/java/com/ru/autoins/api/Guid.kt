/*
 * Pairs a guid with an optional user id.
 */
package com.ru.autoins.api

import com.ru.autoins.utility.AppPreferences

/**
 * userId is read from AppPreferences.currentUserId at construction and becomes null when that is
 * empty.
 */
data class Guid(
    val userId: String? = AppPreferences.currentUserId.takeIf { it.isNotEmpty() },
    val guid: String
)
