package com.ru.autoins

import android.os.Bundle
import android.widget.Button

/**
 * Tells the user that the device is rooted. It never returns RESULT_OK, so MainActivity, which
 * starts it with REQUEST_EXIT, closes the app when it ends.
 */
class RootedDeviceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rooted_device)
        // finish() without setResult gives RESULT_CANCELED, and MainActivity takes that as the
        // signal to exit.
        findViewById<Button>(R.id.closeButton).setOnClickListener { finish() }
    }
}
