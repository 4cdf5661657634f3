/*
 * This is the entry screen: it checks for root, terms acceptance and a stale session, then routes
 * sign-in either to PIN entry or to ESIA authorization. The root screen and the terms screen are
 * both started with REQUEST_EXIT, and any non-OK result from them finishes this activity.
 * setupSignInButton and startAuthorization apply the same rule: PIN entry is used only when the
 * "use_pin_code_login" preference is on and AuthRepository.userCode is set. onActivityResult
 * refreshes the button after every returning screen and then chains the next step: ESIA sign-in
 * leads back into authorization, a PIN request for ESIA opens ESIA, and a PIN success opens the
 * profile.
 */
package com.ru.autoins

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.pin.EnterPinActivity
import com.ru.autoins.profile.ProfileActivity
import com.ru.autoins.repository.AuthRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.utility.AppPreferences
import com.ru.autoins.utility.Device
import com.scottyab.rootbeer.RootBeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootBeer = RootBeer(this)
        // Emulators skip the root check. onCreate does not return after routing, so the terms
        // screen and this layout are still set up underneath.
        if (!Device.isEmulator() && rootBeer.isRootedCustom()) {
            routeToRootedDeviceInfo()
        }

        // Terms and conditions
        showTermsAndConditionsIfNeeded()

        setContentView(R.layout.activity_main)

        // This runs on the main dispatcher and suspends while the current user is fetched.
        GlobalScope.launch(Dispatchers.Main) {
            logOutBadUserIfNeeded()
        }

        setupSignInButton()
        // Passing false means the PIN screen shows its action buttons.
        findViewById<OmegaCenterIconButton>(R.id.sign_in_button).setOnClickListener { startAuthorization(false) }

        findViewById<OmegaCenterIconButton>(R.id.rollout_download_app).setOnClickListener {
            val appPackageName = getString(R.string.rollout_app_package_name)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName&hl=ru&gl=US")
                    )
                )
            }
        }
    }

    /**
     * The toolbar gets the title and becomes the action bar, with its title display turned on.
     */
    override fun attachToolbar(toolbar: Toolbar?, title: String) {
        super.attachToolbar(toolbar, title)
        toolbar?.apply {
            this.title = title
            setSupportActionBar(this)
            this@MainActivity.supportActionBar?.setDisplayShowTitleEnabled(true)
        }
    }

    /**
     * Nothing happens without a stored user code; if a code is stored but no current user comes
     * back, the stored auth state is reset.
     */
    private suspend fun logOutBadUserIfNeeded() {
        if (AuthRepository.userCode == null) {
            return
        }

        val userData = UserRepository.getCurrentUserAsync()
        if (userData == null) {
            AuthRepository.reset()
        }
    }

    private fun setupSignInButton() {
        val usePinCodeLogin = AppPreferences.store.getBoolean("use_pin_code_login", false)
        // The button is hidden unless PIN login is on and a user code exists, and shown again once
        // they are; the text is still set either way.
        if (!usePinCodeLogin || AuthRepository.userCode == null) {
            findViewById<OmegaCenterIconButton>(R.id.sign_in_button).visibility = View.INVISIBLE
        } else {
            findViewById<OmegaCenterIconButton>(R.id.sign_in_button).visibility = View.VISIBLE
        }

        // For example, with PIN login on but no user code, the condition is false, so the button
        // shows the ESIA text and stays invisible.
        findViewById<OmegaCenterIconButton>(R.id.sign_in_button).text = when (usePinCodeLogin && AuthRepository.userCode != null) {
            false -> "Войти с помощью Госуслуг"
            true -> "Войти в приложение"
        }
    }

    private fun routeToRootedDeviceInfo() {
        startActivityForResult(Intent(this, RootedDeviceActivity::class.java), REQUEST_EXIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The button is refreshed first, because the screen that just returned may have changed
        // the PIN preference or the user code.
        setupSignInButton()

        // If the rooted-device or terms screen closes with anything but RESULT_OK, such as
        // RESULT_CANCELED after a back press, this screen closes too.
        if (requestCode == REQUEST_EXIT && resultCode != RESULT_OK) {
            finish()
        }

        // RESULT_SIGNED_IN restarts authorization with afterPinSetup set, which hides the PIN
        // screen's action buttons.
        if (requestCode == REQUEST_AUTH && resultCode == EsiaAuthorizationActivity.RESULT_SIGNED_IN) {
            startAuthorization(true)
        }

        if (requestCode == REQUEST_AUTH && resultCode == EnterPinActivity.RESULT_ESIA) {
            startEsiaAuthorization()
        } else if (requestCode == REQUEST_AUTH && resultCode == EnterPinActivity.RESULT_PIN_OK) {
            // A negative request code makes this behave like startActivity, so no result comes
            // back here.
            startActivityForResult(Intent(this, ProfileActivity::class.java), -1)
        }
    }

    private fun showTermsAndConditionsIfNeeded() {
        if (!AppPreferences.store.getBoolean("didAcceptTermsKey", false)) {
            startActivityForResult(
                Intent(this, TermsAndConditionsActivity::class.java),
                REQUEST_EXIT
            )
        }
    }

    private fun startAuthorization(afterPinSetup: Boolean) {
        val usePinCodeLogin = AppPreferences.store.getBoolean("use_pin_code_login", false)
        // The same rule as in setupSignInButton, so the button text always matches the screen it
        // opens.
        val activityToStartClass = when (usePinCodeLogin && AuthRepository.userCode != null) {
            false -> EsiaAuthorizationActivity::class
            true -> EnterPinActivity::class
        }
        val intent = Intent(this, activityToStartClass.java)
            .putExtra("com.ru.autoins.EnterPinActivity.showActionButtonsKey", !afterPinSetup)
        startActivityForResult(intent, REQUEST_AUTH)
    }

    private fun startEsiaAuthorization() {
        startActivityForResult(Intent(this, EsiaAuthorizationActivity::class.java), REQUEST_AUTH)
    }

    /**
     * Only the first visible fragment whose child back stack has entries gets popped; the default
     * back action runs only when no such fragment exists.
     */
    override fun onBackPressed() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment.isVisible) {
                val childFm = fragment.childFragmentManager
                if (childFm.backStackEntryCount > 0) {
                    childFm.popBackStack()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Toolbar up navigation goes through the same fragment-aware back handling.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val REQUEST_EXIT = 1000
        /**
         * REQUEST_AUTH is 2000, which keeps it distinct from REQUEST_EXIT in onActivityResult.
         */
        const val REQUEST_AUTH = REQUEST_EXIT * 2
    }
}
