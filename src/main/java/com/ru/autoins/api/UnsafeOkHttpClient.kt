package com.ru.autoins.api

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object UnsafeOkHttpClient {

    /**
     * A client that accepts the server's certificate and host name whatever they are, with the
     * given interceptors in order.
     */
    fun unsafeOkHttpClient(interceptors: List<Interceptor>): OkHttpClient {
        val trustAll = @SuppressLint("CustomX509TrustManager") object : X509TrustManager {
            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAll), java.security.SecureRandom())

        return OkHttpClient.Builder().apply {
            sslSocketFactory(sslContext.socketFactory, trustAll)
            hostnameVerifier { _, _ -> true }
            interceptors.forEach { addInterceptor(it) }
        }.build()
    }
}
