/*
 * Request body carrying a code with the user's ids; device model, OS version, app build and OS
 * type default to the running device's values when each instance is built.
 */
package com.ru.autoins.api

import android.os.Build
import com.ru.autoins.app.RsaApplication

data class UserDataPayload(
    val guid: String,
    val userId: String?,
    val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val deviceOSVersion: String = Build.VERSION.RELEASE,
    val deviceBuild: String = RsaApplication.packageInfo.versionCode.toString(),
    val osType: String = "Android",
    val code: String
)
