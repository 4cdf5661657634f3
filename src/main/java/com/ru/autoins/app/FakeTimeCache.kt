/*
 * Stores nothing for TrueTime: put and clear do nothing, and get always returns the given default.
 */
package com.ru.autoins.app

import com.instacart.library.truetime.CacheInterface

class FakeTimeCache: CacheInterface {
    override fun clear() {

    }

    override fun put(key: String?, value: Long) {

    }

    override fun get(key: String?, defaultValue: Long): Long {
        return defaultValue
    }
}
