/*
 * Creates an empty, uniquely named image file in the app's external pictures directory, named IMG_
 * plus a date-time stamp and a random part, followed by the extension as given.
 */
package com.ru.autoins.utility

import android.content.Context
import android.os.Environment
import com.instacart.library.truetime.TrueTime
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat

fun createTempFile(context: Context, extension: String): File? {
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(TrueTime.now())
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    try {
        return File.createTempFile(
            "IMG_${timeStamp}_",
            extension, storageDir
        )
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return null
}
