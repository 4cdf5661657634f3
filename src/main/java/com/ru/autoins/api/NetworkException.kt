package com.ru.autoins.api

import java.io.IOException

/**
 * Thrown by NetworkConnectionInterceptor with a user-facing message; an IOException, so that OkHttp
 * fails the call with it instead of crashing its thread.
 */
class NetworkException(message: String) : IOException(message)
