/*
 * Registers one shared-preferences backup helper for the whole AppPreferences store, adding that
 * same helper under each of two keys when the agent starts.
 */
package com.ru.autoins.backup

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper
import com.ru.autoins.utility.AppPreferences

class CustomBackupAgentHelper:BackupAgentHelper() {
    override fun onCreate() {
        val sharedPreferences = SharedPreferencesBackupHelper(this, AppPreferences.storeName)
        for (key in listOf("enable_backup", "didAcceptTermsKey")) {
            addHelper(key, sharedPreferences)
        }
    }
}
