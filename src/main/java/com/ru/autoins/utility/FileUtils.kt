package com.ru.autoins.utility

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URLConnection

/**
 * getFile never returns null: a null uri, or a uri without a path, gives a File with an empty
 * path.
 */
object FileUtils {

    /**
     * The app stores its photos as plain paths or file:// URIs; either gives the file on disk.
     */
    fun getFile(context: Context, uri: Uri?): File = File(uri?.path ?: "")

    /**
     * Mime type from the file name, e.g. "image/jpeg" for IMG_1.jpg; null when unknown.
     */
    fun getMimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)
}
