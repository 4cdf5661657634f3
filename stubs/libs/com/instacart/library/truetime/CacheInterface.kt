// Stand-in (stubs/libs) for the TrueTime library, which no registry here serves: the cache that
// TrueTime writes its last SNTP result to.
package com.instacart.library.truetime

interface CacheInterface {
    fun put(key: String?, value: Long)

    fun get(key: String?, defaultValue: Long): Long

    fun clear()
}
