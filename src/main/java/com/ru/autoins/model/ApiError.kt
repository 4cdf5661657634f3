package com.ru.autoins.model

/**
 * One error of a server response; code picks the message shown to the user.
 */
data class ApiError(
    val code: Int,
    val message: String?
)
