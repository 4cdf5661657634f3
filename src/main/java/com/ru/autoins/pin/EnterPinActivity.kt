/*
 * Checks the user's PIN by hashing the typed text with SetupPinActivity.encodePin and comparing it
 * with the stored hash, and also accepts a fingerprint while the screen is resumed. Either success
 * goes through signedIn, which sets RESULT_PIN_OK and finishes. Intent extras can hide the ESIA
 * button and turn the fingerprint off; both default to on.
 */
package com.ru.autoins.pin

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.utility.AppPreferences

/**
 * Sign-in by PIN, or by fingerprint when the user chose it. The right PIN ends with RESULT_PIN_OK;
 * with the action buttons shown the user may sign in through ESIA instead (RESULT_ESIA).
 */
class EnterPinActivity : BaseActivity() {

    private var cancellationSignal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_pin)
        val input = findViewById<EditText>(R.id.pinInput)

        findViewById<Button>(R.id.pinConfirmButton).setOnClickListener {
            val pin = input.text.toString()
            // The field is cleared after every try, right or wrong.
            input.text.clear()
            // With no stored PIN (null) nothing matches, since encodePin always returns a string.
            if (SetupPinActivity.encodePin(pin) == AppPreferences.store.getString(AppPreferences.PIN_CODE_KEY, null)) {
                signedIn()
            } else {
                Toast.makeText(this, getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show()
            }
        }

        val esiaButton = findViewById<Button>(R.id.esiaButton)
        // The extra defaults to true, so the button shows unless a caller passes false.
        esiaButton.visibility = if (intent.getBooleanExtra(SHOW_ACTION_BUTTONS_KEY, true)) View.VISIBLE else View.GONE
        esiaButton.setOnClickListener {
            setResult(RESULT_ESIA)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Listening starts on every resume and is cancelled in onPause, so the sensor is used only
        // while the screen is in front.
        if (AppPreferences.isFingerprintUsed() && intent.getBooleanExtra(USE_FINGERPRINT_KEY, true)) {
            listenForFingerprint()
        }
    }

    override fun onPause() {
        // Cancelling stops the fingerprint listening; the next resume makes a new signal.
        cancellationSignal?.cancel()
        cancellationSignal = null
        super.onPause()
    }

    private fun listenForFingerprint() {
        val fingerprintManager = FingerprintManagerCompat.from(this)
        // Without the fingerprint API or an enrolled fingerprint, only the PIN works and the hint
        // stays hidden.
        if (!RsaApplication.isFingerprintApiAvailable(this) || !fingerprintManager.hasEnrolledFingerprints()) return
        findViewById<View>(R.id.fingerprintHint).visibility = View.VISIBLE
        cancellationSignal = CancellationSignal()
        fingerprintManager.authenticate(null, 0, cancellationSignal, object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                signedIn()
            }

            // A failed match only shows a toast; listening goes on.
            override fun onAuthenticationFailed() {
                Toast.makeText(this@EnterPinActivity, getString(R.string.fingerprint_not_recognized), Toast.LENGTH_SHORT).show()
            }
        }, null)
    }

    private fun signedIn() {
        setResult(RESULT_PIN_OK)
        finish()
    }

    companion object {
        const val SHOW_ACTION_BUTTONS_KEY = "com.ru.autoins.EnterPinActivity.showActionButtonsKey"
        const val USE_FINGERPRINT_KEY = "com.ru.autoins.EnterPinActivity.useFingerprint"
        /** MainActivity opens ESIA sign-in on this result. */
        const val RESULT_ESIA = 2002
        /** The PIN or fingerprint is right: MainActivity opens the profile, settings turn PIN off. */
        const val RESULT_PIN_OK = 2005
    }
}
