/*
 * OkHttp interceptor that sends each request on down the chain, first rewriting the URL of
 * matching requests.
 */
package com.ru.autoins.api

import okhttp3.Interceptor
import okhttp3.Response

class UrlInterceptor : Interceptor {

    // Requests to the "esia-link" endpoint are sent to a different host.
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder()
        if (original.url.encodedPath.contains("esia-link")) {
            // A plain text replace over the whole URL; if that host:port text is absent the URL is
            // unchanged, and where it matches the port is dropped.
            val replacedUrl =
                original.url.toString().replace("203.0.113.10:8084", "203.0.113.20")
            request.url(replacedUrl)
        }
        return chain.proceed(request.build())
    }
}
