/*
 * Builds one Retrofit client for the backend and wraps its endpoints in suspend functions. Each
 * request carries the guid from AppPreferences, and policy and user lookups also add the user id
 * when one is set. Depending on the method, results come back as a Result, a nullable model or the
 * raw response. Photo upload and accident registration retry failed calls with two-second pauses
 * and throw after five attempts.
 */
package com.ru.autoins.api

import android.accounts.NetworkErrorException
import android.util.Log
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.ru.autoins.model.AccidentResponse
import com.ru.autoins.model.PhotoUploadResponse
import com.ru.autoins.model.Policy
import com.ru.autoins.model.UserResponse
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.AuthRepository
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.PhotoUtils
import com.ru.autoins.utility.Result
import java.io.File
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {

    /**
     * Counts every accident registration attempt across all calls, retries included; it is only
     * read by the debug log below.
     */
    var callCounter = 0
    private val api: Api

    init {
        val logger = HttpLoggingInterceptor()
        val okHttpClient =
            OkHttpClient.Builder().addInterceptor(logger).addInterceptor(UrlInterceptor()).addInterceptor(NetworkConnectionInterceptor {
                Log.d("###", "Internet is unavailable")
            }).build().apply {
                // The level is set on the same logger instance already added to the client, so it
                // applies even though it is set after build().
                logger.level = HttpLoggingInterceptor.Level.HEADERS
            }

        val gson = GsonBuilder().apply {
            // Null fields are written as JSON nulls instead of being dropped, so a null userId is
            // sent as an explicit key.
            serializeNulls()
        }.create()

        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("rsa.api.url") ?: "https://api.motorinsurer.example/mp-rest-1.0/rest/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()

        api = retrofit.create(Api::class.java)
    }

    suspend fun getEsiaLink(): Result<EsiaResponse> {

        // call api
        val response = api.getEsiaUrl(Guid(guid = AppPreferences.guid)).await()

        // return result
        return if (response.isSuccessful) {
            Result.Success(response.body()!!)
        } else {
            // A non-success status becomes a Failure with a bare NetworkErrorException; the status
            // code and body are discarded.
            Result.Failure(NetworkErrorException())
        }
    }

    /**
     * Returns the first entry of policyInfoExtended, or null when that list is missing or empty.
     */
    suspend fun getPolicyInfoAsync(series: String, number: String): Policy? {

        // empty user id is sent as null
        val userId = AppPreferences.currentUserId.let { if (it.isNullOrEmpty()) null else it }

        // prepare payload
        val payload = PolicyPayload(
            AppPreferences.guid,
            userId,
            series,
            number
        )

        // call api
        return api.getPolicyInfoAsync(payload, userId).await().policyInfoExtended?.firstOrNull()
    }

    /**
     * A missing AuthRepository.userCode is sent as an empty string, while an empty user id becomes
     * null.
     */
    suspend fun getUserDataAsync(): UserResponse {

        // prepare payload
        val payload = UserDataPayload(
            AppPreferences.guid,
            AppPreferences.currentUserId.let { if (it.isNullOrEmpty()) null else it },
            code = AuthRepository.userCode ?: ""
        )

        // call api
        return api.getUserDataAsync(
            payload
        ).await()
    }

    suspend fun getPolicySerialsAsync(): Result<List<String>> {

        // prepare payload
        val payload = Guid(guid = AppPreferences.guid)

        // call api
        val result = api.getPolicySerialsAsync(
            payload
        ).await()

        // return result
        return if (result.policySerialKeyList == null) {
            // Only a missing list counts as a failure; an empty list still comes back as Success.
            Result.Failure(NetworkErrorException())
        } else {
            Result.Success(result.policySerialKeyList)
        }

    }

    /**
     * A response counts as good only when its status is successful, its errors are null or empty
     * and its fileGuid is not blank. Every retry reuses the same compressed request body.
     */
    suspend fun uploadPhotoAsync(file: File): Result<PhotoUploadResponse> {

        // compress image
        val compressedImageFile = PhotoUtils.compressPhotoAsync(file)!!

        // prepare request body
        val requestBody = compressedImageFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())

        // retry counter
        var retryCount = 4

        // call api
        var response = api.uploadPhoto(
            file = MultipartBody.Part.createFormData("file", compressedImageFile.name, requestBody)
        ).await()

        // check response
        while (!response.isSuccessful || response.body()?.errors.isNullOrEmpty().not() || response.body()?.fileGuid.isNullOrBlank()) {

            // check retry count
            if (retryCount <= 0) {
                // retryCount starts at 4, so this point is reached on the fifth bad response: the
                // first call plus four retries.
                throw Exception("Cannot upload photo")
            }

            // update retry count
            retryCount -= 1

            // delay 2 seconds
            delay(2000)

            // call api
            response = api.uploadPhoto(
                file = MultipartBody.Part.createFormData("file", compressedImageFile.name, requestBody)
            ).await()

        }

        return Result.Success(response.body()!!)

    }

    /**
     * Each pass builds a fresh payload from AccidentRepository, then accepts a successful status
     * whose errors are null or empty.
     */
    suspend fun registerAccidentAsync(): Result<AccidentResponse> {

        // retry counter
        var retryCount = 4

        while (true) {

            // call api
            try {

                callCounter++
                val response = api.registerAccident(
                    AccidentRepository.getAccidentRegistrationPayloadAsync()
                )

                Log.d("###", "call counter is: $callCounter")

                // check response
                if (response.isSuccessful && response.body()?.errors.isNullOrEmpty()) {
                    return Result.Success(response.body()!!)
                }

                // check retry count
                if (retryCount <= 0) {
                    // The catch below also catches this exception, finds retryCount at 0 and
                    // rethrows it. With counts 4, 3, 2, 1 and 0, that makes five attempts.
                    throw Exception("Cannot register accident")
                }

                // delay 2 seconds
                delay(2000)

            } catch (ex: Exception) {

                // no retries left, rethrow
                if (retryCount <= 0) {
                    // Thrown exceptions are retried the same way as bad responses and draw on the
                    // same counter.
                    throw ex
                }

                // delay 2 seconds
                delay(2000)

            }

            // update retry count
            retryCount -= 1

        }

    }

}
