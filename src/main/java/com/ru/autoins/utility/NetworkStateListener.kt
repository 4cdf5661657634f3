/*
 * Receives the connectivity flag on registration and on each change.
 */
package com.ru.autoins.utility

interface NetworkStateListener {
    fun onAvailable(available: Boolean)
}
