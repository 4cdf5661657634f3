/*
 * Retrofit declaration of the backend POST endpoints for user data, policy serial keys, extended
 * policy info, the ESIA link, accident registration and photo upload. Every call sends the
 * mobileAppLogin and mobileAppPassword headers. Most return a Deferred to await in a coroutine,
 * while registerAccident suspends; callers given a Response wrapper must check its status
 * themselves.
 */
package com.ru.autoins.api

import com.ru.autoins.model.AccidentResponse
import com.ru.autoins.model.PhotoUploadResponse
import com.ru.autoins.model.PolicyResponse
import com.ru.autoins.model.PolicySerialsResponse
import com.ru.autoins.model.UserResponse
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface Api {

    @Headers(
        "Content-Type: application/json",
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @POST("user-data")
    fun getUserDataAsync(@Body payload: UserDataPayload): Deferred<UserResponse>

    @Headers(
        "Content-Type: application/json",
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @POST("policy-serial-key-list")
    fun getPolicySerialsAsync(@Body guid: Guid): Deferred<PolicySerialsResponse>

    @Headers(
        "Content-Type: application/json",
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @POST("policy-info-extended")
    fun getPolicyInfoAsync(
        @Body payload: PolicyPayload, @Header("userId") userId: String?
    ): Deferred<PolicyResponse>

    @Headers(
        "Content-Type: application/json",
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @POST("esia-link")
    fun getEsiaUrl(@Body guid: Guid): Deferred<Response<EsiaResponse>>

    @Headers(
        "Content-Type: application/json",
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @POST("dtp")
    suspend fun registerAccident(
        @Body payload: AccidentPayload
    ): Response<AccidentResponse>

    /**
     * Content-Type is left to Retrofit, which sets the multipart type with its boundary.
     */
    @Headers(
        "mobileAppLogin: MOBILE_APP_LOGIN",
        "mobileAppPassword: MOBILE_APP_PASSWORD"
    )
    @Multipart
    @POST("uploadfile")
    fun uploadPhoto(
        @Query("guid") guid: String = AppPreferences.guid,
        @Query("userId") userId: String? = AppPreferences.currentUserId.takeIf { it.isNotEmpty() },
        @Query("type") type: String = "PHOTO",
        @Part file: MultipartBody.Part
    ): Deferred<Response<PhotoUploadResponse>>

}
