/*
 * Either a Success holding data or a Failure holding an Exception; Failure, typed Result<Nothing>,
 * fits every Result<T> by covariance.
 */
package com.ru.autoins.utility

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val exception: Exception): Result<Nothing>()
}
