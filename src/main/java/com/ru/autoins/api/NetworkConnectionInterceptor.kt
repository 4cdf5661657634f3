/*
 * Wraps each OkHttp call so that socket timeouts and connection failures surface as
 * NetworkException, and a timeout first invokes onInternetUnavailable.
 */
package com.ru.autoins.api

import java.net.ConnectException
import java.net.SocketTimeoutException

import okhttp3.Interceptor
import okhttp3.Response

class NetworkConnectionInterceptor(
    val onInternetUnavailable: () -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        try {
            // Any other exception from proceed passes through unchanged.
            chain.proceed(chain.request())
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            // Only the timeout path runs the callback; the ConnectException path skips it.
            onInternetUnavailable()
            throw NetworkException("Нет соединения сети")
        } catch (e: ConnectException) {
            e.printStackTrace()
            throw NetworkException("Нет соединения сети")
        }
}
