/*
 * Carries a status code, a message, an error list and a link.
 */
package com.ru.autoins.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills link from the JSON key esia-link rather than from the property name.
 */
data class EsiaResponse(
    val statusCode: Int,
    val statusMessage: String,
    val errors: List<String>,
    @SerializedName("esia-link")
    val link: String
)
