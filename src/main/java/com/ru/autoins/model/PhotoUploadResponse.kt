/*
 * Carries an upload's status, optional errors and optional fileGuid.
 */
package com.ru.autoins.model

data class PhotoUploadResponse(
    val statusCode: Int,
    val statusMessage: String,
    val errors: List<ApiError>?,
    val fileGuid: String?
)
