/*
 * Asks for a new PIN twice: firstPin holds the first entry between two presses of the confirm
 * button, and the second entry must equal it. Then the PIN's SHA-256 hex digest is stored, PIN
 * sign-in is switched on and the screen ends with RESULT_OK.
 */
package com.ru.autoins.pin

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.utility.AppPreferences
import java.security.MessageDigest

/**
 * The user enters a new PIN twice; when both match it is kept encoded and PIN sign-in is turned on.
 */
class SetupPinActivity : BaseActivity() {

    private var firstPin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_pin)
        val title = findViewById<TextView>(R.id.pinTitle)
        val input = findViewById<EditText>(R.id.pinInput)
        title.text = getString(R.string.pin_setup_enter)

        findViewById<Button>(R.id.pinConfirmButton).setOnClickListener {
            val pin = input.text.toString()
            input.text.clear()
            when {
                // A wrong length is refused at either stage, and firstPin keeps its value, so the
                // user retries the same stage.
                pin.length != PIN_LENGTH -> Toast.makeText(this, getString(R.string.pin_length_error, PIN_LENGTH), Toast.LENGTH_SHORT).show()
                firstPin == null -> {
                    firstPin = pin
                    title.text = getString(R.string.pin_setup_repeat)
                }
                // A mismatch starts over from the first entry.
                firstPin != pin -> {
                    firstPin = null
                    title.text = getString(R.string.pin_setup_enter)
                    Toast.makeText(this, getString(R.string.pin_mismatch), Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // apply writes in the background; EnterPinActivity compares typed PINs against
                    // this stored hash.
                    AppPreferences.store.edit()
                        .putString(AppPreferences.PIN_CODE_KEY, encodePin(pin))
                        .putBoolean(AppPreferences.USE_PIN_CODE, true)
                        .apply()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Both entries must have exactly this many characters.
         */
        const val PIN_LENGTH = 4

        /** The PIN is kept only as its SHA-256 digest. */
        fun encodePin(pin: String): String =
            MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
