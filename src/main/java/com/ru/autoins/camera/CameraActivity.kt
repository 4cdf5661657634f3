/*
 * Captures a photo for the slot in the intent's PhotoInfo with the system camera, which writes
 * into a temp file shared through the app's FileProvider. After the capture, the accident's
 * coordinates go into the file's EXIF data and PicturePreviewActivity shows it. If the user
 * accepts, the screen returns RESULT_OK with the PhotoInfo that the preview hands back; a
 * rejection deletes the file and opens the camera again. The file's path survives recreation
 * through the saved state, and with hide_retake and an existing path the screen only shows that
 * photo with the lat and lon extras.
 */
package com.ru.autoins.camera

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.utility.convertToLocationDegrees
import com.ru.autoins.utility.createTempFile
import com.ru.autoins.utility.setRoundedImage
import java.io.File

/**
 * Takes a photo for the slot that its PhotoInfo names with the phone's camera, shows it in
 * PicturePreviewActivity and returns RESULT_OK with the PhotoInfo once the user accepts it. With
 * hide_retake it only shows the photo that the slot already has, with its coordinates.
 */
class CameraActivity : BaseActivity() {

    private var photoInfo: PhotoInfo? = null
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        photoInfo = intent.getSerializableExtra(PhotoInfo.extrasKey) as? PhotoInfo
        // Restores the path of the photo being taken, so the camera's result still finds its file
        // if the screen was recreated while the camera app was in front.
        photoFile = savedInstanceState?.getString(KEY_PHOTO_FILE)?.let { File(it) }
        findViewById<View>(R.id.closeButton).setOnClickListener { finish() }

        val existingPath = photoInfo?.filePath
        if (intent.getBooleanExtra("hide_retake", false) && existingPath != null) {
            // Posted, so it runs after the image view has been laid out.
            findViewById<ImageView>(R.id.photo).post {
                findViewById<ImageView>(R.id.photo).setRoundedImage(this, Uri.parse(existingPath))
            }
            // Missing values are left out: lat alone shows just the latitude, and both give "lat
            // lon", joined by a space.
            findViewById<TextView>(R.id.coordinates).text =
                listOfNotNull(intent.getStringExtra("lat"), intent.getStringExtra("lon")).joinToString(" ")
        } else if (savedInstanceState == null) {
            // Only on first creation; after recreation the camera's result is still to come.
            takePhoto()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let { outState.putString(KEY_PHOTO_FILE, it.path) }
    }

    private fun takePhoto() {
        // With no temp file the screen finishes with no result.
        val file = createTempFile(this, ".jpg") ?: return finish()
        photoFile = file
        // The authority must match the app's FileProvider; the camera writes the full-size picture
        // to this URI.
        val uri = FileProvider.getUriForFile(this, "com.ru.autoins.fileprovider", file)
        // The write grant lets the camera app write into the app's file.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    /** Marks the photo with the accident's coordinates. */
    private fun writeLocation(file: File) {
        // With no coordinates for the accident the photo stays unmarked.
        val (lat, lon) = AccidentRepository.getLatLon() ?: return
        ExifInterface(file.absolutePath).apply {
            // EXIF takes the absolute value, and the sign becomes the reference tag: a latitude of
            // -33.9 is written from 33.9 with "S".
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, Math.abs(lat).convertToLocationDegrees())
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Math.abs(lon).convertToLocationDegrees())
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
            // Writes the tags into the JPEG file itself.
            saveAttributes()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CAMERA -> {
                val file = photoFile
                // A cancelled capture, a lost file or an empty one (the camera wrote nothing) ends
                // the screen with no result and deletes the file.
                if (resultCode != RESULT_OK || file == null || file.length() == 0L) {
                    file?.delete()
                    finish()
                    return
                }
                // If the EXIF write fails, the photo is still previewed and used, only without
                // coordinates.
                try {
                    writeLocation(file)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The path goes to the preview through this static setter, not through the intent.
                PicturePreviewActivity.setImagePath(file.path)
                startActivityForResult(
                    Intent(this, PicturePreviewActivity::class.java).putExtra(PhotoInfo.extrasKey, photoInfo),
                    REQUEST_PREVIEW
                )
            }
            REQUEST_PREVIEW -> {
                if (resultCode == RESULT_PREVIEW_ACCEPTED) {
                    // The PhotoInfo returned is the one in the preview's result, not this screen's
                    // photoInfo.
                    setResult(RESULT_OK, Intent().putExtra(PhotoInfo.extrasKey, data?.getSerializableExtra(PhotoInfo.extrasKey)))
                    finish()
                } else {
                    // Retake: the rejected picture goes and the camera opens again.
                    photoFile?.delete()
                    takePhoto()
                }
            }
        }
    }

    companion object {
        private const val REQUEST_CAMERA = 4001
        private const val REQUEST_PREVIEW = 4002
        /** PicturePreviewActivity's result for an accepted picture. */
        private const val RESULT_PREVIEW_ACCEPTED = 1888
        private const val KEY_PHOTO_FILE = "photoFile"
    }
}
