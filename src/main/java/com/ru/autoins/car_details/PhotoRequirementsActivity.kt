package com.ru.autoins.car_details

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.model.utility.PhotoInfo

/**
 * For a vehicle of the "other" type, which has no car scheme: tells the user how to photograph the
 * damage, then takes the photo and hands its result back, as CarDetailsActivity does.
 */
class PhotoRequirementsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_requirements)
        findViewById<View>(R.id.takePhotoButton).setOnClickListener {
            // Both titles become the fixed other-vehicle text, since there is no scheme detail to
            // name.
            val photoInfo = intent.getSerializableExtra(PhotoInfo.extrasKey) as? PhotoInfo
            photoInfo?.apply {
                selectedDetailTitle = getString(R.string.other_vehicle_damage)
                photoDetailTitle = getString(R.string.other_vehicle_damage)
            }
            // A missing PhotoInfo is passed on as null.
            startActivityForResult(Intent(this, CameraActivity::class.java).putExtra(PhotoInfo.extrasKey, photoInfo), REQUEST_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled photo keeps this screen open, so the user can try again.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    companion object {
        private const val REQUEST_PHOTO = 3001
    }
}
