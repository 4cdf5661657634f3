/*
 * Wraps blocking Google Drive requests (create, get, list, update) in Play services Tasks so
 * callers never wait on the network themselves. Each method makes a TaskCompletionSource and
 * queues the request on one shared single-thread executor, so requests run one at a time in the
 * order they were submitted. A success is posted to the main looper before it completes the task,
 * but a failure is set straight from the worker thread. Created and uploaded files are always
 * placed in appDataFolder, while listing searches whichever space was given to the constructor. A
 * recoverable auth failure while listing also sends a local "sign_in_intent" broadcast.
 */
package com.ru.autoins.backup

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import com.ru.autoins.model.GoogleDriveFileHolder
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * mSpace picks the Drive space that queryFiles and getFileId search, and mContext supplies the
 * external files directory and the local broadcast manager.
 */
class GoogleDriveServiceHelper(private val mDriveService: Drive, private val mSpace: SpaceTypeEnum, private val mContext: Context) {

    /**
     * With a single worker thread, a createFile queued before a readFile finishes before the read
     * starts, so a later call sees the effects of earlier ones.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Resolved on every access, giving the app-specific external pictures directory, which can be
     * null when external storage is unavailable.
     */
    val externalFilesDir: File? get() {
        return mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    val context: Context get() {
        return mContext
    }

    fun createFile(folderId : String?, filename: String, contentString: String): Task<GoogleDriveFileHolder?> {
        val taskCompletionSource = TaskCompletionSource<GoogleDriveFileHolder?>()
        // The handler is bound to the main looper, so successful results reach listeners on the UI
        // thread whichever thread called this method.
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try {
                var officialFileMetadata: com.google.api.services.drive.model.File?
                val googleDriveFileHolder = GoogleDriveFileHolder()
                officialFileMetadata = com.google.api.services.drive.model.File()
                var parents : List<String>
                parents = folderId?.let { listOf(it) } ?: listOf("root")
                // Files are always stored in the app data folder
                parents = listOf("appDataFolder")
                // The appDataFolder assignment above replaces any value computed from folderId, so
                // the folderId argument has no effect on where the file is placed.
                officialFileMetadata.parents = parents

                officialFileMetadata.mimeType = "application/json"
                officialFileMetadata.name = filename
                // The string is encoded as UTF-8 bytes, and the upload is tagged application/json
                // to match the metadata.
                val contentStream: AbstractInputStreamContent = ByteArrayContent.fromString("application/json", contentString)
                // This blocks the worker thread until Drive answers, and a null reply becomes an
                // IOException that fails the task through the catch below.
                val file = mDriveService.files().create(officialFileMetadata, contentStream).execute()
                        ?: throw IOException("Null result when requesting file creation.")
                googleDriveFileHolder.id = file.id
                googleDriveFileHolder.name = file.name
                // Only id and name are copied from the Drive response, so the holder carries no
                // other metadata.
                uiHandler.post { taskCompletionSource.setResult(googleDriveFileHolder) }
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun downloadFile(targetFile : File, fileId: String): Task<Void?> {
        val taskCompletionSource = TaskCompletionSource<Void?>()
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try {
                // An existing target file is truncated before the download starts; the stream is
                // closed once it ends.
                FileOutputStream(targetFile).use { outputStream : OutputStream ->
                    mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream)
                }
                // The result is null on success, so callers can only observe completion or the
                // exception.
                uiHandler.post { taskCompletionSource.setResult(null) }
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun readFile(fileId: String?): Task<String> {
        val taskCompletionSource = TaskCompletionSource<String>()
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try {
                val stringBuilder = StringBuilder()
                // The use blocks close both the reader and the media stream even when reading
                // throws, so a failure releases the connection before the task fails.
                mDriveService.files().get(fileId).executeMediaAsInputStream().use { `is` ->
                    BufferedReader(InputStreamReader(`is`)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            // readLine drops line terminators, so lines are joined with no
                            // separator; for example, "{\n\"a\":1\n}" comes back as "{\"a\":1}".
                            stringBuilder.append(line)
                        }
                        // The text is complete before the post, because the whole stream has been
                        // read by this point.
                        uiHandler.post { taskCompletionSource.setResult(stringBuilder.toString()) }
                    }
                }
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun queryFiles(mimeType: String?): Task<FileList> {
        val taskCompletionSource = TaskCompletionSource<FileList>()
        val uiHandler = Handler(Looper.getMainLooper())
        // The filter is built on the calling thread: "application/json" gives
        // "mimeType='application/json' and trashed=false", while a null or empty mimeType gives
        // just "trashed=false".
        var mimeTypeFilter = ""
        if (mimeType != null && !mimeType.isEmpty()) {
            mimeTypeFilter = "mimeType='$mimeType' and "
        }
        mExecutor.execute {
            try {
                val fileList = mDriveService.files().list()
                        .setSpaces(mSpace.value)
                        .setQ(mimeTypeFilter + "trashed=false")
                        .execute()
                uiHandler.post { taskCompletionSource.setResult(fileList) }
            } catch (userRecoverableAuthIOException: UserRecoverableAuthIOException) {
                // The broadcast lets a local receiver start sign-in again, while the task still
                // fails with the same exception, so callers must handle it too.
                val intent = Intent("sign_in_intent").putExtra("sign_in_error", true)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                taskCompletionSource.setException(userRecoverableAuthIOException)
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun uploadFile(localFile: File, mimeType: String?, folderId: String?): Task<GoogleDriveFileHolder?> {
        val taskCompletionSource = TaskCompletionSource<GoogleDriveFileHolder?>()
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try {
                var parents : List<String>
                parents = folderId?.let { listOf(it) } ?: listOf("root")
                // Files are always stored in the app data folder
                parents = listOf("appDataFolder")
                val fileMetaData = com.google.api.services.drive.model.File()
                fileMetaData.setParents(parents)
                fileMetaData.mimeType = mimeType
                fileMetaData.name = localFile.name
                // FileContent reads localFile only when the request executes, so the file must
                // still exist once the queued job runs.
                val fileContent = FileContent(mimeType, localFile)
                val file = mDriveService.files().create(fileMetaData, fileContent).execute()
                val googleDriveFileHolder = GoogleDriveFileHolder()
                googleDriveFileHolder.id = file.id
                googleDriveFileHolder.name = file.name
                uiHandler.post { taskCompletionSource.setResult(googleDriveFileHolder) }
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun getFileId(fileName : String): Task<String> {
        val taskCompletionSource = TaskCompletionSource<String>()
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try{
                // An empty string, not a failure, is the result when no file in the listing has
                // the requested name.
                var id : String = ""
                // Only the single page returned by this one list call is scanned, so a match
                // beyond that page is not found.
                val fileList = mDriveService.files().list().setQ("trashed=false").setSpaces(mSpace.value).execute()
                for(file in fileList.files){
                    // Matching is by exact name, and when several files share a name the first one
                    // listed wins.
                    if(file.name == fileName){
                        id = file.id
                        break
                    }
                }
                uiHandler.post { taskCompletionSource.setResult(id) }
            } catch (userRecoverableAuthIOException: UserRecoverableAuthIOException) {
                val intent = Intent("sign_in_intent").putExtra("sign_in_error", true)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                taskCompletionSource.setException(userRecoverableAuthIOException)
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    fun saveFile(fileId: String?, name: String?, content: String): Task<Void?> {
        val taskCompletionSource = TaskCompletionSource<Void?>()
        val uiHandler = Handler(Looper.getMainLooper())
        mExecutor.execute {
            try {
                // The metadata carries only the name, so no other metadata field of the file is
                // set by this update.
                val metadata = com.google.api.services.drive.model.File().setName(name)
                val contentStream: AbstractInputStreamContent = ByteArrayContent.fromString("application/json", content)
                // The file's whole content is replaced with the UTF-8 JSON string, and the fileId
                // must name an existing file for the update to succeed.
                mDriveService.files().update(fileId, metadata, contentStream).execute()

                uiHandler.post { taskCompletionSource.setResult(null) }
            } catch (e: java.lang.Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }


}
