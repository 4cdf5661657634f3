/*
 * Request body describing one uploaded photo by its guid, owning user and photo type.
 */
package com.ru.autoins.api

data class PhotoUploadPayload(
    val guid: String,
    val userId: String,
    val type: String
)
