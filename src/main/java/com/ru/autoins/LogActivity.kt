/*
 * Shows this process's own logcat output on screen and lets the user share it as a zipped file.
 * onCreate fills the text view once from getLog. The share button then writes the displayed text
 * to log.txt in the public Downloads directory, and makeZipFile packs that file into log.zip
 * beside it. The zip's callback sends the archive through a FileProvider URI in an ACTION_SEND
 * chooser, but it runs only when zipping finishes without an IOException; otherwise the failure is
 * just logged.
 */
package com.ru.autoins

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogActivity :AppCompatActivity() {

    /**
     * Logcat lines in threadtime format give the PID in their third column, so this string is what
     * filters the dump down to this process.
     */
    private val processId = android.os.Process.myPid().toString()
    /**
     * Both log.txt and log.zip are written here under fixed names, so each share replaces the
     * files from the previous one.
     */
    private val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()


    /**
     * Takes a single dump of the existing log buffer and keeps the matching lines; on IOException
     * it returns whatever was gathered up to that point, which may be empty.
     */
    private fun getLog(): StringBuilder{

        val log = StringBuilder()
        try {
            // "-d" makes logcat print the buffer and exit, so readLine eventually returns null. In
            // threadtime lines the fields split on whitespace are date, time, PID, TID and so on,
            // so index 2 holds the PID.
            val command = arrayOf("logcat", "-d", "-v", "threadtime")
            Runtime.getRuntime().exec("pm grant com.ru.autoins android.permission.READ_LOGS")
            val process = Runtime.getRuntime().exec(command)
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            line = bufferedReader.readLine()

            // Keep only the lines written by this process
            while (line != null) {
                // The PID column alone is compared, so digits elsewhere in a line don't match.
                if (line.trim().split(Regex("\\s+")).getOrNull(2) == processId) {
                    log.append(line + "\n")
                }
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            // The process is destroyed only after its whole output has been read.
            process.destroy()
        } catch (e: IOException) {
            Log.e("@@@@", "getLog failed", e)
        }
        return log
    }

    /**
     * Failures are only printed, so the share flow goes on to zipping whatever file is there.
     */
    fun writeToTxtFile(fileName:String, text:String){
        try{
            // Overwrites log.txt, so each share holds the log once.
            val file = FileWriter(fileName,false)
            val writer = BufferedWriter(file)
            writer.write(text+"\n")
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun makeZipFile(filePath:String, callback: (file:File)->Unit){

        val zipPath = downloadsDir+File.separator+"log.zip"

        try {
            // The use blocks close the streams innermost first, so the zip is fully finished
            // before File(zipPath) is handed to the callback.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipPath))).use { zip ->
                FileInputStream(filePath).use { fi ->
                    BufferedInputStream(fi).use { origin ->
                        val entry = ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1))
                        // The entry name is the text after the last "/", e.g.
                        // ".../Download/log.txt" becomes "log.txt", so the archive holds one file
                        // with no folders.
                        zip.putNextEntry(entry)
                        origin.copyTo(zip, 1024)
                        zip.closeEntry()
                    }
                }
            }
            val zipFile = File(zipPath)
            callback(zipFile)
        } catch (e: IOException) {
            Log.e("Error", e.message?: "empty message")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        val textView = findViewById<TextView>(R.id.textView)
        // The log is captured once, when the screen is created; sharing uses the displayed text,
        // not a fresh dump.
        textView.text = getLog()
        findViewById<Button>(R.id.share).setOnClickListener {
            val path = downloadsDir+File.separator+"log.txt"
            writeToTxtFile(path,textView.text.toString())
            makeZipFile(path) { zipFile ->
                val extension = MimeTypeMap.getFileExtensionFromUrl(zipFile.absolutePath)
                // For "log.zip" the extension is "zip"; getMimeTypeFromExtension returns null for
                // an extension it doesn't know.
                val mime = MimeTypeMap.getSingleton()
                val type = mime.getMimeTypeFromExtension(extension)
                val share = Intent().apply {
                    action = Intent.ACTION_SEND
                    // getUriForFile throws IllegalArgumentException if the file's path is not
                    // covered by the paths configured for that provider authority.
                    putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@LogActivity, "com.ru.autoins.fileprovider", zipFile))
                    // This grants the receiving app read access to the content URI, which it could
                    // not otherwise open.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setType(type)
                }
                startActivity(Intent.createChooser(share, "Поделиться"))
            }
        }
    }

}
