/*
 * Wraps a callback-taking computation; map and flatMap chain steps, and flatMap passes a null
 * result straight through.
 */
package com.ru.autoins.utility

data class Future<out A>(
    val run: (callback: (A?) -> Unit) -> Unit
) {
    fun <B> map(transform: (A) -> B): Future<B> =
        Future { cb -> run { a -> a?.let { cb(transform(it)) } } }

    fun <B> flatMap(transform: (A) -> Future<B>): Future<B> =
        Future { cb -> run { a -> a?.let { transform(a).run(cb) } ?: cb(null) } }
}
