/*
 * Tracks whether mobile data is reachable by receiving ConnectivityManager callbacks, and passes
 * each change on to registered listeners. The flag starts from the mobile NetworkInfo. After that
 * it changes only through setAvailable, which ignores repeated values. The callbacks arrive only
 * once this object is registered with ConnectivityManager.
 */
package com.ru.autoins.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import androidx.core.content.edit
import java.util.concurrent.CopyOnWriteArraySet

class NetworkStateCallback(private val context: Context) : ConnectivityManager.NetworkCallback() {
    private var available: Boolean = getInfo()?.isConnected ?: false
    /**
     * Copied on write, so listeners may be added or removed while callbacks run on another thread.
     */
    private var listeners = CopyOnWriteArraySet<NetworkStateListener>()

    val isAvailable: Boolean
        get() = available

    fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)
        // A new listener hears the current state at once, so it does not wait for a change.
        listener.onAvailable(available)
    }

    fun removeListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    fun getInfo(): NetworkInfo? {
        return ((context.getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager)
            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
    }

    private fun setAvailable(value: Boolean) {
        if (available != value) {
            available = value
            // Losing the network also resets the shared photo-upload flag in AppPreferences to
            // false.
            if (!value) {
                AppPreferences.store.edit {
                    putBoolean(AppPreferences.PHOTO_UPLOAD_IN_PROGRESS_KEY, false)
                }
            }
            for (listener in listeners)
                listener.onAvailable(value)
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        setAvailable(true)
    }

    override fun onUnavailable() {
        super.onUnavailable()
        setAvailable(false)
    }

    /**
     * A lost network and a failed request both clear the flag.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        setAvailable(false)
    }
}
