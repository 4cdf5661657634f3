/*
 * Carries a status code and message, an optional ApiError list and an optional DTPNumber.
 */
package com.ru.autoins.model

data class AccidentResponse(
        val statusCode: Int,
        val statusMessage: String,
        val errors: List<ApiError>?,
        val DTPNumber: String?
)
