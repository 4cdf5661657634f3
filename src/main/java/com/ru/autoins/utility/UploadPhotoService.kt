/*
 * Runs AccidentRepository.sendPhotos in a GlobalScope coroutine on the main dispatcher for the
 * accident id in the start intent. Each progress callback becomes a replacement notification and a
 * broadcast on ACTION_INTENT_SERVICE. Completion clears a stored in-progress preference, while an
 * exception is broadcast under EXTRA_KEY_UPLOAD_FAILED. Each coroutine calls stopSelf with its own
 * start id when it ends. onDestroy cancels the stored job and clears the shared running flag that
 * onStartCommand sets.
 */
package com.ru.autoins.utility

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Service that uploads accident photos and reports progress via notifications and broadcasts.
 */
@Suppress("DEPRECATION")
@DelicateCoroutinesApi
class UploadPhotoService : Service() {

    /**
     * Only the latest start's job is kept, so onDestroy cancels that one alone.
     */
    private var job : Job? = null

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    /**
     * Set in onCreate, which runs before onStartCommand, so the first start can already post
     * notifications.
     */
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (!isIntentServiceRunning) {
            isIntentServiceRunning = true
        }
        // A max and progress of 0 show the notification without a progress bar.
        sendNotification("Загрузка", "Сервис запущен", 0, 0)

        // One intent serves every callback of this start, so extras from earlier broadcasts stay
        // on it, the failure broadcast included.
        val responseIntent = Intent()
        responseIntent.action = ACTION_INTENT_SERVICE
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT)


        // A missing or negative id becomes null: 5 stays 5, while the -1 default gives null.
        val receivedAccidentId = intent?.getIntExtra("accidentId", -1)?.takeIf { it >= 0 }

        job = GlobalScope.launch (Dispatchers.Main) {
            try {
                AccidentRepository.sendPhotos(receivedAccidentId) {
                        processed, totalFiles ->
                    sendNotification("$processed из $totalFiles", "Сервис запущен", totalFiles, processed)

                    // Also true for 0 of 0, which posts a finished notification for 0 photos while
                    // EXTRA_KEY_RESULT stays false.
                    if(totalFiles == processed) {
                        val editor = AppPreferences.store.edit()
                        editor.putBoolean("com.rsa.UploadPhotoService.photoUploadIsInProgress", false)
                        editor.apply()
                        Log.d("###_UploadPhotoService", "Set com.rsa.UploadPhotoService.photoUploadIsInProgress to FALSE")
                        sendNotification("Отправлено $totalFiles фото", "Сервис остановлен", 0, 0)
                    }
                    // True only when there was something to send and all of it was processed: 3 of
                    // 3 is true, while 2 of 3 or 0 of 0 is false.
                    responseIntent.putExtra(EXTRA_KEY_RESULT, totalFiles > 0 && totalFiles == processed)
                    responseIntent.putExtra(EXTRA_KEY_PHOTO_COUNT, totalFiles)
                    responseIntent.putExtra(EXTRA_KEY_CURRENT_PHOTO_INDEX, processed)
                    // A null id is sent back as -1, the same value a missing extra reads as.
                    responseIntent.putExtra("accidentId", receivedAccidentId ?: -1)
                    sendBroadcast(responseIntent)
                }
            } catch (e: Exception) {
                // CancellationException is an Exception too, so cancelling the job from onDestroy
                // can land here and broadcast its message, which may be null, as a failure.
                responseIntent.putExtra(EXTRA_KEY_UPLOAD_FAILED, e.message)
                sendBroadcast(responseIntent)
                return@launch
            } finally {
                // Runs after success, failure or cancellation; the service stops once the upload
                // of its latest start ends, so an earlier upload ending leaves a later one running.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }
    @Suppress("DEPRECATION")
    internal fun sendNotification(content: String, sub: String, max: Int, progress: Int) {
        val mBuilder = NotificationCompat.Builder(this, RsaApplication.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Отправка фото")
            .setContentText(content)
            .setSubText(sub)
            .setProgress(max, progress, false)

        notificationManager.notify(UPLOAD_ID, mBuilder.build())
    }

    override fun onDestroy() {
        job?.cancel()
        job = null
        Log.d("###", "UploadPhotoService destroy")
        super.onDestroy()
        isIntentServiceRunning = false
    }

    companion object {
        const val ACTION_INTENT_SERVICE = "com.rsa.UploadPhotoService.response"
        const val EXTRA_KEY_RESULT = "com.rsa.UploadPhotoService.EXTRA_RESULT"
        const val EXTRA_KEY_PHOTO_COUNT = "com.rsa.UploadPhotoService.EXTRA_PHOTO_COUNT"
        const val EXTRA_KEY_CURRENT_PHOTO_INDEX = "com.rsa.UploadPhotoService.EXTRA_CURRENT_PHOTO_INDEX"
        const val EXTRA_KEY_UPLOAD_FAILED = "com.rsa.UploadPhotoService.EXTRA_UPLOAD_FAILED"

        const val UPLOAD_ID = 324

        /**
         * Shared across the process, set on each start and cleared only in onDestroy.
         */
        var isIntentServiceRunning = false
    }
}
