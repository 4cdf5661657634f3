/*
 * Shrinks a photo file in place: it decodes the image, scales it so its longer side is 2048 px,
 * then rewrites it as JPEG at falling quality until the file is under maxBytes. After each write
 * it saves back the EXIF read from the original, with coordinates from AccidentRepository.
 * compressPhotoAsync suspends on compressPhoto's file callback and resumes with the file, or with
 * null when the file is null or an Exception is thrown. The optional string callback gets a
 * progress line for each attempt.
 */
package com.ru.autoins.utility

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.ru.autoins.repository.AccidentRepository
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PhotoUtils {

    suspend fun compressPhotoAsync(
        file: File?,
        maxBytes: Long = 1024 * 1024,
        completion: ((String) -> Unit)? = null
    ): File? = suspendCoroutine { continuation ->
        compressPhoto(file, maxBytes,
            { res -> continuation.resume(res) }, completion
        )
    }

    private fun compressPhoto(
        file: File?,
        maxBytes: Long = 1024 * 1024,
        fileCompletion: (File?) -> Unit,
        completion: ((String) -> Unit)? = null
    ) {
        if (file == null) {
            completion?.invoke("File not found!")
            fileCompletion(null)
            return
        }

        try {
            // An undecodable file gives null here, and the NullPointerException from reading its
            // height lands in the generic catch, so the caller gets null.
            var bitmap = BitmapFactory.decodeFile(file.absolutePath)

            val matrix = android.graphics.Matrix()
            val exifInterface = ExifInterface(file.absolutePath)

            // Scale so that the longer side is 2048 px
            bitmap = if(bitmap.height > bitmap.width) {
                // Example: 3000x4000 gives a ratio of about 1.95 and a 1536x2048 result; images
                // smaller than 2048 px are scaled up the same way.
                val ratio = (bitmap.height / 2048.0f).toDouble()
                Bitmap.createScaledBitmap(bitmap, (bitmap.width/ratio).toInt(), 2048, true)
            } else {
                val ratio = (bitmap.width / 2048.0f).toDouble()
                Bitmap.createScaledBitmap(bitmap,2048, (bitmap.height/ratio).toInt(), true)
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true);

            // The loop tests the original file's length, so a file already under maxBytes is left
            // untouched and the scaled bitmap is never written.
            var fileLen = file.length()
            var compression = 90
            var tries = 0
            Log.i("@@@@", "Files size is $fileLen")

            while (fileLen >= maxBytes) {
                val out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out)
                out.flush()
                out.close()

                exifInterface.setLatLong(AccidentRepository.getLatLon()?.first ?: 0.0,  AccidentRepository.getLatLon()?.second ?: 0.0)
                exifInterface.saveAttributes()

                fileLen = file.length()
                // 1048576 bytes is one MiB, so 1572864 bytes prints as 1.50, with the default
                // locale's decimal separator.
                val fileSize = "%.2f".format(fileLen.toDouble()/1048576)
                tries++

                completion?.invoke("Попытка $tries. Размер: $fileSize Mб")

                // Quality runs 90, 85, 80 and so on; once it goes below 0, Bitmap.compress throws
                // and the generic catch returns null.
                compression -= 5
            }

            if(tries == 0) {
                val fileSize = "%.2f".format(fileLen.toDouble()/1048576)
                completion?.invoke("Попытка $tries. Размер: $fileSize Mб")
            }

            fileCompletion(file.absoluteFile)
        } catch (e: IOException) {
            e.printStackTrace()
            fileCompletion(null)
        } catch (ex: Exception) {
            ex.printStackTrace()
            fileCompletion(null)
        }
    }
}
