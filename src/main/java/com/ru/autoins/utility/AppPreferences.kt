/*
 * Wraps one private SharedPreferences file, opened once from the application context, behind
 * static helpers. The generic get and set pick the typed getter or putter from the runtime type of
 * the value passed in. Every write goes through apply, so it is queued rather than written
 * synchronously. The public key constants let other classes reach the same store directly. The
 * private keys back dedicated helpers for the install identifier, the current user id and the
 * fingerprint choice.
 */
package com.ru.autoins.utility

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.ru.autoins.app.RsaApplication
import java.util.UUID

class AppPreferences {
    companion object {
        private const val STORE_NAME = "AppPreferences"
        const val ENABLE_BACKUP = "enable_backup"
        const val IS_APP_INITIALIZED = "isAppInitialized"
        const val USER_CODE_KEY = "com.rsa.AuthRepository.USER_CODE_KEY"
        const val PHOTO_UPLOAD_IN_PROGRESS_KEY =
            "com.rsa.UploadPhotoService.photoUploadIsInProgress"
        const val USER_CODE_CREATION_DATE_KEY =
            "com.rsa.AuthRepository.USER_CODE_CREATION_DATE_KEY"
        const val PIN_CODE_KEY = "encoded_pin"
        private const val CURRENT_USER_ID_KEY =
            "com.rsa.AppPreferences.currentUserId"
        private const val GUID_KEY = "com.rsa.AppPreferences.guid"
        private const val USE_FINGERPRINT = "use_fingerprint_login"
        const val USE_PIN_CODE = "use_pin_code_login"
        const val TERMS_ACCEPTED = "didAcceptTermsKey"

        /**
         * Initialised on first access to the companion, so RsaApplication.instance must already be
         * set by then.
         */
        val store = RsaApplication.instance.applicationContext.getSharedPreferences(
            STORE_NAME,
            Context.MODE_PRIVATE
        )

        @Suppress("UNCHECKED_CAST")
        inline operator fun <reified T> get(key: String, defaultValue: T): T {
            // defaultValue only chooses the branch: a missing key reads as false, an empty string
            // or zero. Types outside the five supported ones return defaultValue unchanged.
            return when (defaultValue) {
                is Boolean -> {
                    store.getBoolean(key, false) as T
                }
                is String -> {
                    store.getString(key, "") as T
                }
                is Int -> {
                    store.getInt(key, 0) as T
                }
                is Long -> {
                    store.getLong(key, 0) as T
                }
                is Float -> {
                    store.getFloat(key, 0f) as T
                }
                else -> defaultValue
            }
        }

        operator fun <T> set(value: T, key: String) {
            val editor = store.edit()
            // Values of any other type are skipped, leaving an empty edit that apply still
            // commits.
            when (value) {
                is Boolean -> {
                    editor.putBoolean(key, value)
                }
                is String -> {
                    editor.putString(key, value)
                }
                is Int -> {
                    editor.putInt(key, value)
                }
                is Long -> {
                    editor.putLong(key, value)
                }
                is Float -> {
                    editor.putFloat(key, value)
                }
            }
            editor.apply()
        }

        fun remove(key: String) {
            store.edit().remove(key).apply()
        }

        val guid: String get() {
            val guid = store.getString(GUID_KEY, "")!!
            // The first read creates the identifier and saves it for later reads: a random UUID
            // with its dashes removed and uppercased, giving 32 hex characters.
            return if (guid.isEmpty()) {
                UUID.randomUUID().toString().replace("-", "").toUpperCase().also {
                    Log.d("####", it)
                    store.edit {
                        putString(GUID_KEY, it)
                    }
                }
            } else {
                guid
            }
        }

        fun fingerprintIsConfigured(): Boolean = store.contains(USE_FINGERPRINT)

        /**
         * contains is checked first, so an unset choice and an explicit false both report false,
         * while fingerprintIsConfigured still tells them apart.
         */
        fun isFingerprintUsed(): Boolean =
            fingerprintIsConfigured() && store.getBoolean(USE_FINGERPRINT, false)

        fun resetFingerprint() = remove(
            USE_FINGERPRINT
        )

        fun setCurrentUserId(id: String) =
            store.edit {
                putString(CURRENT_USER_ID_KEY, id)
            }

        val currentUserId get() = store.getString(CURRENT_USER_ID_KEY, "")!!

        fun setUseFingerprint(willUse: Boolean) =
            store.edit {
                putBoolean(USE_FINGERPRINT, willUse)
            }

        val storeName get() = STORE_NAME
    }

}
