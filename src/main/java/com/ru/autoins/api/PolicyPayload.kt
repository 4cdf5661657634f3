/*
 * Request body with a policy's serial and number keys; the user id may be null.
 */
package com.ru.autoins.api

data class PolicyPayload(
    val guid: String,
    val userId: String?,
    val policySerialKey: String,
    val policyNumberKey: String
)
