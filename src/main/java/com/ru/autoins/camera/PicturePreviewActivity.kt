/*
 * Shows the photo whose path was stored through the companion's setImagePath and lets the user
 * accept or retake it. The path lives in the companion, so it must be set before this activity
 * starts; with none it closes at once. Done sends back the incoming PhotoInfo with filePath set to
 * that path under result code 1888.
 */
package com.ru.autoins.camera

import android.content.Intent
import android.os.Bundle
import com.github.chrisbanes.photoview.PhotoView
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.R
import com.ru.autoins.model.utility.PhotoInfo
import com.squareup.picasso.Picasso
import java.io.File
import androidx.appcompat.app.AppCompatActivity

class PicturePreviewActivity : AppCompatActivity() {

    private var photoInfo: PhotoInfo? = null
    private val RESULT_CODE = 1888

    companion object {
        private var mImagePath: String? = null
        fun setImagePath(path: String?) {
            mImagePath = path
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_preview)
        photoInfo = intent.getSerializableExtra("PhotoInfo") as? PhotoInfo
        if (mImagePath == null) {
            finish()
            return
        }
        Picasso.get().load(File(mImagePath!!)).into(findViewById<PhotoView>(R.id.image))
        findViewById<OmegaCenterIconButton>(R.id.done).setOnClickListener {
            val returnIntent = Intent()
            photoInfo?.filePath = mImagePath
            returnIntent.putExtra("PhotoInfo", photoInfo)
            setResult(RESULT_CODE, returnIntent)
            finish()
        }
        findViewById<OmegaCenterIconButton>(R.id.repeat).setOnClickListener {
            // Cancel is reported only when the PhotoInfo had no path yet; otherwise no result is
            // set here.
            if (photoInfo?.filePath == null) {
                setResult(RESULT_CANCELED, Intent())
            }
            finish()
        }
    }
}
