package com.ru.autoins.api

/**
 * Thrown by NetworkConnectionInterceptor with a user-facing message.
 */
class NetworkException(message: String) : Exception(message)
