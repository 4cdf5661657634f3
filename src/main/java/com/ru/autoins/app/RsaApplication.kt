/*
 * Initializes process-wide state at app start and exposes it through lateinit companion
 * properties, which are usable only after onCreate runs: the singleton, package info, the Room
 * database, a network callback and the notification channel. It observes the process lifecycle, so
 * stopping, destruction, low memory and termination each clear the stored photo-upload flag and
 * re-arm the one-time incomplete-accident lookup. TrueTime starts on an IO coroutine and may not
 * be ready during early startup.
 */
package com.ru.autoins.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.StrictMode
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.instacart.library.truetime.TrueTime
import com.ru.autoins.db.RsaDatabase
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.Accident
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.NetworkStateCallback
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RsaApplication: Application(), LifecycleObserver {

    companion object {
        val CHANNEL_ID = "com.rsa.NotificationChannel"

        lateinit var instance: RsaApplication
            private set
        /**
         * Publicly settable, unlike instance and db; onCreate assigns the callback that it
         * registers with ConnectivityManager.
         */
        lateinit var networkState: NetworkStateCallback
        lateinit var db: RsaDatabase
            private set
        lateinit var packageInfo: PackageInfo

        fun isFingerprintApiAvailable(context: Context?): Boolean {
            // The context must not be null, or the !! throws; this checks only that the hardware
            // is present, not that fingerprints are enrolled.
            return FingerprintManagerCompat.from(context!!).isHardwareDetected
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Uses the process-level owner, so ON_STOP below fires when the whole app leaves the
        // foreground, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this);

        instance = this
        packageInfo = packageManager.getPackageInfo(packageName, 0)

        // Migrations chain versions 1 through 4; a missing path makes Room fail instead of wiping
        // data.
        db = Room.databaseBuilder(this, RsaDatabase::class.java, "database")
            .addMigrations(
                RsaDatabase.migration_1_2,
                RsaDatabase.migration_2_3,
                RsaDatabase.migration_3_4
            )
            .build()

        networkState = NetworkStateCallback(this)

        val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Only networks with internet capability are reported to networkState; if the manager is
        // unavailable, nothing is registered.
        manager?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkState
        )

        /** Инициализация TrueTime **/
        UniversalHelper.getDefaultScope().launch(Dispatchers.IO) {
            try {
                // With the no-op cache, no time offset survives a restart, so every launch needs a
                // fresh NTP sync; failures are only logged.
                TrueTime.build()
                        .withCustomizedCache(FakeTimeCache())
                        .withNtpHost(System.getProperty("rsa.ntp.host") ?: "ru.pool.ntp.org")
                        .withConnectionTimeout(10000)
                        .initialize()

                Log.d("###", "TrueTime has been initialized")
                Log.d("###", "TrueTime is initialized: ${TrueTime.isInitialized()}")
            }
            catch (e: Exception) {
                Log.d("###", "Failed to initialize TrueTime")
                e.printStackTrace()
            }

        }
        /** Инициализация TrueTime END **/

        org.osmdroid.config.Configuration.getInstance().userAgentValue = packageName

        createNotificationChannel()

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

    }

    /** Флаг: последняя незавершённая авария уже обработана */
    private var isLastIncompleteAccidentHandled = false
    /**
     * Returns the last incomplete accident only on the first call after start or after a reset;
     * later calls return null.
     */
    suspend fun getLastIncompleteAccident(): Accident? {
        return if (isLastIncompleteAccidentHandled) {
            null
        } else {
            // Set before the query, so a failing or null lookup still counts as handled.
            isLastIncompleteAccidentHandled = true
            AccidentRepository.getLastIncompleteAccident()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        //App in background

        with(AppPreferences.store.edit()) {
            // Clears the shared upload-in-progress flag so it is not left true once the app stops.
            putBoolean("com.rsa.UploadPhotoService.photoUploadIsInProgress", false)
            apply()
        }

        // Re-arms getLastIncompleteAccident for the next return to the foreground.
        isLastIncompleteAccidentHandled = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onAppDestroyed() {
        with(AppPreferences.store.edit()) {
            putBoolean("com.rsa.UploadPhotoService.photoUploadIsInProgress", false)
            apply()
        }

        isLastIncompleteAccidentHandled = false
    }

    override fun onLowMemory() {
        super.onLowMemory()

        with(AppPreferences.store.edit()) {
            putBoolean("com.rsa.UploadPhotoService.photoUploadIsInProgress", false)
            apply()
        }

        isLastIncompleteAccidentHandled = false
    }

    override fun onTerminate() {
        super.onTerminate()

        with(AppPreferences.store.edit()) {
            putBoolean("com.rsa.UploadPhotoService.photoUploadIsInProgress", false)
            apply()
        }

        isLastIncompleteAccidentHandled = false
    }

    /**
     * Runs on each start; re-creating a channel with the same id leaves a single channel for that
     * id.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "RSA Notification Channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)

            // Register the channel with the system
            val notificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)

        }
    }
}
