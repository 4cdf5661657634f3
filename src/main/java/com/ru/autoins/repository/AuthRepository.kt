/*
 * Keeps a user code in AppPreferences together with the time it was saved, and hands the code out
 * only while it is within VALID_CODE_PERIOD of that time. Reading an expired code clears it
 * together with the fingerprint setting and the PIN-login flag.
 */
package com.ru.autoins.repository

import com.ru.autoins.utility.AppPreferences

object AuthRepository {

    private const val USER_CODE_KEY = "com.rsa.AuthRepository.USER_CODE_KEY"
    private const val USER_CODE_CREATION_DATE_KEY = "com.rsa.AuthRepository.USER_CODE_CREATION_DATE_KEY"
    private const val USE_PIN_CODE_LOGIN_KEY = "use_pin_code_login"

    // 30 days in milliseconds
    private const val VALID_CODE_PERIOD = 2592000000L

    val userCode: String? get() {
        val userCode = AppPreferences.store.getString(USER_CODE_KEY, "") as String
        val creationDate = AppPreferences.store.getLong(USER_CODE_CREATION_DATE_KEY, 0L)

        return if (userCode.isNotEmpty()) {
            // For a code saved at T, it stays valid through T + 2592000000 inclusive, and one
            // millisecond later reset() runs and null is returned. A missing date reads as 0, so
            // the check fails for any current clock time.
            if (creationDate + VALID_CODE_PERIOD >= System.currentTimeMillis()) {
                return userCode
            } else {
                reset()
                null
            }
        } else {
            null
        }
    }

    fun setUserCode(code: String) {
        AppPreferences.store.edit().let {
            it.putLong(USER_CODE_CREATION_DATE_KEY, System.currentTimeMillis())
            it.apply()
        }

        AppPreferences.store.edit().let {
            it.putString(USER_CODE_KEY, code)
            it.apply()
        }
    }

    fun reset() {
        AppPreferences.remove(USER_CODE_KEY)
        AppPreferences.remove(USER_CODE_CREATION_DATE_KEY)
        AppPreferences.resetFingerprint()
        AppPreferences.remove(USE_PIN_CODE_LOGIN_KEY)
    }
}
