/*
 * Backs up the app's photo files and a JSON export of its policies, accidents and photos tables to
 * Google Drive through GoogleDriveServiceHelper, and restores both. For photos, every local file
 * whose name is not found on Drive is uploaded, and every JPEG on Drive with no local file of that
 * name is downloaded. For the database, each table is read on a single-thread executor and
 * serialized to a JSON array string keyed by table name, and the whole map is written as one Drive
 * file, updated in place when it already exists. Restore reads that file and inserts only rows
 * with no local match, in the order of backupTables, so that photos can be pointed at the local
 * ids of their accidents. The result of a database restore reaches the caller as a Task that is
 * completed on the main thread.
 */
package com.ru.autoins.backup

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.Accident
import com.ru.autoins.model.Photo
import com.ru.autoins.model.Policy
import com.ru.autoins.utility.FileUtils
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * All Drive access goes through helper; the only other shared state is the serializer and the
 * executor, which restore shares with backup.
 */
class BackupHelper(private val helper: GoogleDriveServiceHelper) {


    /**
     * One default-configured instance writes and parses the export, so the field names in the JSON
     * are the entity property names.
     */
    private val gson: Gson = GsonBuilder().create()

    /**
     * A single-thread [Executor] that runs database work off the main thread, one task at a time.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Uploads run asynchronously: this method returns once the lookups are started, and each
     * upload begins only inside its lookup's success callback.
     */
    fun backupAllPhotos() {
        val localFilesDir = helper.externalFilesDir
        // A null directory or a null result from list() leaves nothing to upload, with no log
        // entry.
        localFilesDir?.list()?.forEach { fileName ->
            helper.getFileId(fileName).addOnSuccessListener { fileId ->
                if (fileId.isNotEmpty()) {
                    Log.i(TAG, "File $fileName already present on google drive, skipping.")
                    return@addOnSuccessListener
                }
                // The file is located by appending its name to the directory URI; File.toURI ends
                // an existing directory's URI with a slash, so this gives the directory URI
                // followed by the file name.
                val file = FileUtils.getFile(helper.context,Uri.parse(localFilesDir.toURI().toString() + fileName))
                val task = helper.uploadFile(
                    file,
                    FileUtils.getMimeType(file),
                    null
                )
                // uploadFile can return null, in which case neither outcome is logged.
                task?.addOnSuccessListener { googleDriveFileHolder ->
                    Log.i(TAG, "Successfully uploaded ${googleDriveFileHolder?.name}")
                }?.addOnFailureListener { exception ->
                    Log.e(TAG, "Failed to upload file ${exception.message}")
                }

            }.addOnFailureListener { exception ->
                Log.e(TAG, "Unable to query file ${exception.message}")
            }
        }
        // This is issued right after the lookups start, without waiting for them, so its log may
        // not yet list files uploaded by this call.
        listFiles("image/jpeg")
    }

    /**
     * Only files of type image/jpeg are queried, so other file types are not restored by this
     * method.
     */
    fun restoreAllPhotos() {
        helper.queryFiles("image/jpeg")?.addOnSuccessListener { fileList ->
            Log.i(TAG, "Found ${fileList.files.size} files")
            fileList.files.forEach { driveFile ->
                val file = getFile(driveFile.name)
                // An existing local file of the same name is never overwritten, whatever its
                // content.
                if(file.exists()){
                    Log.i(TAG,"File ${driveFile.name} already exists on file system. Skipping.")
                    return@forEach
                }
                // Downloads are started one after another without waiting, so they may finish in
                // any order.
                helper.downloadFile(file, driveFile.id)
                    .addOnSuccessListener {
                        Log.i(TAG, "File ${driveFile.name} downloaded.")
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "Unable to download file ${driveFile.name} ${exception.message}")
                    }
            }

        }?.addOnFailureListener { exception ->
            Log.e(TAG, "Unable to query files ${exception.message}")
        }
    }

    /**
     * Resolves a Drive file name to a local file in the same directory and the same way as
     * backupAllPhotos.
     */
    private fun getFile(name: String): File{
        val localFilesDir = helper.externalFilesDir
        return FileUtils.getFile(
            helper.context,Uri.parse(localFilesDir?.toURI().toString() + name)
        )
    }


    /**
     * Only logs what Drive holds for the given MIME type; nothing is returned or changed.
     */
    private fun listFiles(mimeType: String) {
        Log.d(TAG, "Querying for files.")

        helper.queryFiles(mimeType)?.addOnSuccessListener { fileList ->
            Log.i(TAG, "Found ${fileList.files.size} files")
            fileList.files.forEach {
                Log.i(TAG, it.name)
            }
        }?.addOnFailureListener { exception ->
            Log.e(TAG, "Unable to query files ${exception.message}")
        }
    }

    /**
     * Returns at once; the read and the upload happen later on the executor and Drive callbacks,
     * and the caller is given no completion signal.
     */
    fun backupDb() {
        Log.i(TAG, "Perform backup SQLite database")
        // Each value is already a JSON string, so the saved file is an object whose values are
        // strings, which is why restoreTables parses it as HashMap<String, String>.
        val tables = HashMap<String, Any>()
        val insertTable = { entities: List<Any>, tableKey: String ->
            if(entities.isEmpty()) Log.d(TAG, "Nothing to backup. Skipping $tableKey")
            val json = gson.toJson(entities)
            tables[tableKey] = json
        }


        // The executor is single-threaded, so the DAO reads here never overlap a restore running
        // on the same helper.
        executor.execute {
            backupTables.forEach {
                when (it) {
                    POLICIES_TABLE_NAME -> {
                        val entities = RsaApplication.db.policyDao().getAll()
                        // Policy keys are dropped from the export; restore finds existing policies
                        // by serial and number instead.
                        entities.forEach{ entity -> entity.id = null}
                        insertTable.invoke(entities, it)
                    }
                    ACCIDENTS_TABLE_NAME -> {
                        // Accident ids stay in the export: restore gives the accidents fresh keys
                        // and points their photos at them.
                        val entities = RsaApplication.db.accidentDao().getAll()
                        insertTable.invoke(entities, it)
                    }
                    PHOTOS_TABLE_NAME -> {
                        val entities = RsaApplication.db.photoDao().getAll()
                        // Photo keys are dropped too, but accidentId is kept so that restore can
                        // remap it; photos are matched by path.
                        entities.forEach{ entity -> entity.id = null}
                        insertTable.invoke(entities, it)
                    }
                }
            }
            Log.i(TAG, gson.toJson(tables))
            // The upload is started from the executor thread once every table has been read.
            saveDatabaseJson(gson.toJson(tables))

        }
    }


    /**
     * Each path that completes the task posts setResult to the main looper, so the Boolean is set
     * on the main thread.
     */
    fun restoreDb(): Task<Boolean> {
        val taskCompletionSource = TaskCompletionSource<Boolean>()
        val mainHandler = Handler(Looper.getMainLooper())
        Log.d(TAG, "Restore table $SQLITE_DATABASE_BACKUP_FILENAME")

        // When the backup file is missing or the lookup fails, the returned task completes with false.
        helper.getFileId(SQLITE_DATABASE_BACKUP_FILENAME).addOnSuccessListener { fileId ->
            if (fileId.isNullOrEmpty()) {
                Log.i(
                    TAG,
                    "File $SQLITE_DATABASE_BACKUP_FILENAME does not exists on google drive, skipping."
                )
                mainHandler.post { taskCompletionSource.setResult(false) }
                return@addOnSuccessListener
            }
            // readFile may return null, in which case no listener is attached here.
            helper.readFile(fileId)
                ?.addOnSuccessListener { databaseJsonString ->
                    Log.d(TAG, "File $SQLITE_DATABASE_BACKUP_FILENAME content: $databaseJsonString}")

                    // The Boolean produced by restoreTables is forwarded unchanged.
                    restoreTables(databaseJsonString).addOnSuccessListener { result ->
                        mainHandler.post {
                            taskCompletionSource.setResult(result)
                        }
                    }
                }?.addOnFailureListener { exception ->
                    Log.d(
                        TAG, "Failed to retrieve file content $SQLITE_DATABASE_BACKUP_FILENAME. " +
                                "${exception.message}"
                    )
                    mainHandler.post {
                        taskCompletionSource.setResult(false)
                    }
                }
        }.addOnFailureListener { exception ->
            Log.e(TAG, "Unable to query file ${exception.message}", exception)
            mainHandler.post { taskCompletionSource.setResult(false) }
        }
        return taskCompletionSource.task
    }


    private fun restoreTables(databaseJsonString: String): Task<Boolean> {
        // The TypeToken keeps the generic map type at runtime, which a plain class literal would
        // lose.
        val mapType = object : TypeToken<HashMap<String, String>>() {}.type
        val databaseMap =
            gson.fromJson<HashMap<String, String>>(databaseJsonString, mapType)
        val taskCompletionSource = TaskCompletionSource<Boolean>()
        val mainHandler = Handler(Looper.getMainLooper())
        try {
            // The try below covers handing the block to the executor on the calling thread; the
            // block itself runs later on the executor thread.
            executor.execute {
                // Backed-up accident id -> the id of that accident on this phone, for its photos.
                val accidentIds = HashMap<Int?, Int?>()
                backupTables.forEach {
                    Log.i(TAG, "Perform restore $it")
                    // A table absent from the file gives null here.
                    val tableContent = databaseMap[it]
                    if (tableContent != null) {
                        Log.d(TAG, tableContent)
                    }
                    when (it) {
                        POLICIES_TABLE_NAME -> {
                            val entities = gson.fromJson(tableContent, Array<Policy>::class.java)
                            // A policy counts as present when one with the same serial and number
                            // exists, so running the restore twice adds nothing.
                            entities.toList().forEach { policy ->
                                val storedPolicy =
                                    RsaApplication.db.policyDao().getPolicyWithSerialAndNumber(
                                        policy.policySerialKey,
                                        policy.policyNumberKey
                                    )
                                if (storedPolicy == null) {
                                    RsaApplication.db.policyDao().insert(policy)
                                    Log.i(
                                        TAG,
                                        "Policy ${policy.policySerialKey} ${policy.policyNumberKey} successfully added."
                                    )
                                } else {
                                    Log.i(
                                        TAG,
                                        "Policy ${policy.policySerialKey} ${policy.policyNumberKey} already exists. Skipping restore."
                                    )
                                }
                            }
                        }
                        ACCIDENTS_TABLE_NAME -> {
                            val entities = gson.fromJson(tableContent, Array<Accident>::class.java)
                            // An accident counts as present when one with the same date exists.
                            entities.toList().forEach { accident ->
                                val storedAccident =
                                    RsaApplication.db.accidentDao().getAccidentByDate(
                                        accident.date
                                    )
                                val backedUpId = accident.id
                                // Clearing the id makes the insert take a new key instead of the
                                // backed-up one, which may already be used on this phone.
                                accident.id = null
                                // Maps to the matching local accident, for example backed-up 5 to
                                // local 3, or to null until the insert below.
                                accidentIds[backedUpId] = storedAccident?.id
                                if (storedAccident == null) {
                                    // With no match, the new row id is recorded: a backed-up
                                    // accident 5 inserted as row 12 gives accidentIds[5] = 12.
                                    accidentIds[backedUpId] = RsaApplication.db.accidentDao().insert(accident).toInt()
                                    Log.i(
                                        TAG,
                                        "Accident with date = ${accident.date} successfully added."
                                    )
                                } else {
                                    Log.i(
                                        TAG,
                                        "Accident with date = ${accident.date} already exists. Skipping restore."
                                    )
                                }
                            }
                        }
                        PHOTOS_TABLE_NAME -> {
                            val entities = gson.fromJson(tableContent, Array<Photo>::class.java)
                            // Each photo is pointed at its accident's local id, so accidentId 5
                            // becomes 12; an id that has no entry, or whose entry is null, stays
                            // as it was. This needs the accidents to be restored before the
                            // photos.
                            entities.toList().map { it.copy(accidentId = accidentIds[it.accidentId] ?: it.accidentId) }.forEach { photo ->
                                val storedPhoto =
                                    RsaApplication.db.photoDao().getPhotoByPath(photo.path)
                                // A photo counts as present when one with the same path exists.
                                if (storedPhoto == null) {
                                    RsaApplication.db.photoDao().insert(photo)
                                    Log.i(
                                        TAG,
                                        "Photo with path = ${photo.path} successfully added."
                                    )
                                } else {
                                    Log.i(
                                        TAG,
                                        "Photo with path = ${photo.path} already exists. Skipping restore."
                                    )
                                }
                            }
                        }
                    }


                }
                // True is posted only after all three tables have been processed.
                mainHandler.post {
                    taskCompletionSource.setResult(true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error insert tables while restore process.", e)
            mainHandler.post {
                taskCompletionSource.setResult(false)
            }
        }
        return taskCompletionSource.task
    }

    /**
     * Keeps a single export file on Drive, found by name: an existing one is overwritten and a new
     * one is created otherwise.
     */
    private fun saveDatabaseJson(databaseJsonString: String){
        Log.d(TAG, "Saving to Google Drive " + SQLITE_DATABASE_BACKUP_FILENAME)
        if(databaseJsonString.isEmpty()){
            Log.d(TAG, "Database file is empty, skipping backup.")
            return
        }
        helper.getFileId(SQLITE_DATABASE_BACKUP_FILENAME).addOnSuccessListener { fileId ->
            if (fileId.isNotEmpty()) {
                Log.i(
                    TAG,
                    "File $SQLITE_DATABASE_BACKUP_FILENAME already present on google drive, overwrite."
                )
                // Updating by id replaces the file's content rather than adding a second file with
                // the same name.
                helper.saveFile(fileId, SQLITE_DATABASE_BACKUP_FILENAME, databaseJsonString)
                        ?.addOnSuccessListener {
                            Log.i(TAG, "Successfully updated $SQLITE_DATABASE_BACKUP_FILENAME")
                        }?.addOnFailureListener { exception ->
                            Log.e(TAG, "Failed to update file $SQLITE_DATABASE_BACKUP_FILENAME. ${exception.message}")
                        }
                return@addOnSuccessListener
            }
            helper.createFile(null, SQLITE_DATABASE_BACKUP_FILENAME, databaseJsonString)
                    .addOnSuccessListener { googleDriveFileHolder ->
                        Log.i(TAG, "Successfully uploaded ${googleDriveFileHolder?.name}")
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "Failed to upload file $SQLITE_DATABASE_BACKUP_FILENAME. ${exception.message}")
                    }
        }.addOnFailureListener { exception ->
            Log.e(TAG, "Unable to query file ${exception.message}", exception)
        }
    }


    companion object {
        private const val TAG = "BackupHelper"

        /**
         * Drive name of the database export, used both to find it and to create it.
         */
        private const val SQLITE_DATABASE_BACKUP_FILENAME = "database.json"

        private const val POLICIES_TABLE_NAME = "policies"
        private const val ACCIDENTS_TABLE_NAME = "accidents"
        private const val PHOTOS_TABLE_NAME = "photos"
        /**
         * Backup and restore both follow this order, and restore depends on accidents coming
         * before photos so that accidentIds is filled in time.
         */
        val backupTables = arrayOf(POLICIES_TABLE_NAME, ACCIDENTS_TABLE_NAME, PHOTOS_TABLE_NAME)
    }
}
