/*
 * Runs an accident registration as three steps, shown one at a time in accident_container: rules
 * (0), vehicles and policies (1) and photos (2), each handed next and back callbacks that call
 * showStep. From creation on, the screen adds location fixes to AccidentRepository and listens for
 * UploadPhotoService broadcasts. send validates the active accident, marks it for upload and
 * starts the photo upload under a progress dialog. A broadcast that this accident's upload
 * succeeded calls register, which registers the accident on the server and shows its number; a
 * failure broadcast dismisses the progress dialog and shows an alert. ProfileActivity also uses
 * the companion's upload start, receiver registration and registration call.
 */
package com.ru.autoins.accidents

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.api.ApiService
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.utility.Result
import com.ru.autoins.utility.UploadPhotoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the registration of the accident that AccidentRepository holds: the rules, the
 * participants' vehicles and policies, the photos, then the sending.
 */
class AccidentActivity : BaseActivity() {

    private var step = 0
    /**
     * The sending's progress dialog: created in send, and dismissed when the upload fails, when
     * registration ends or when the screen is destroyed.
     */
    private var progress: KProgressHUD? = null

    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts about another accident are ignored. With no active accident nothing
            // matches, since the -1 of a missing extra never equals null.
            if (intent?.getIntExtra("accidentId", -1) != AccidentRepository.activeAccident?.id) return
            when {
                // The failure's message may be null: its presence is what tells.
                intent?.hasExtra(UploadPhotoService.EXTRA_KEY_UPLOAD_FAILED) == true -> showSendingFailed()
                // Only a successful upload moves on to registration with the server; any other
                // broadcast changes nothing.
                intent?.getBooleanExtra(UploadPhotoService.EXTRA_KEY_RESULT, false) == true -> register()
            }
        }
    }

    /**
     * Every fix from either provider is added, for as long as the screen lives; the listener is
     * removed in onDestroy.
     */
    private val locationListener = LocationListener { location: Location -> AccidentRepository.addCoordinates(location) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accident)
        // Registered for the screen's whole life, so an upload that ends while another screen is
        // on top is still handled.
        registerUploadReceiver(this, uploadReceiver)
        requestLocation()
        if (savedInstanceState == null) {
            // A resumed registration of an existing accident skips the rules and starts at the
            // vehicles and policies step.
            showStep(if (intent.getBooleanExtra(IS_FOR_EXISTING_ACCIDENT_KEY, false)) 1 else 0)
        }
        // A step that the system made anew (the phone turned) gets its callbacks again.
        supportFragmentManager.fragments.forEach {
            // These lambdas match the ones showStep passes to each step, so a recreated step
            // navigates the same way.
            when (it) {
                is RulesFragment -> { it.onNextStep = { showStep(1) }; it.isShowButton = true }
                is PolicesFragment -> { it.onNextStep = { showStep(2) }; it.onPrevStep = { showStep(0) } }
                is PhotoFragment -> { it.onNextStep = { send() }; it.onPrevStep = { showStep(1) } }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the destroyed screen would still
        // receive upload broadcasts and call register.
        unregisterReceiver(uploadReceiver)
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        progress?.dismiss()
        super.onDestroy()
    }

    /** The phone's location at the start of the registration goes to the accident. */
    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        // Without fine location permission nothing is requested, and the accident gets no
        // coordinates from this screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each enabled provider is listened to, both at once, with no minimum time or distance and
        // on the main looper; a disabled provider gives no fixes.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
            .forEach { locationManager.requestLocationUpdates(it, 0L, 0f, locationListener, Looper.getMainLooper()) }
    }

    private fun showStep(step: Int) {
        this.step = step
        val fragment = when (step) {
            0 -> RulesFragment.newInstance({ showStep(1) }, true)
            1 -> PolicesFragment.newInstance({ showStep(2) }, { showStep(0) })
            else -> PhotoFragment.newInstance({ send() }, { showStep(1) })
        }
        // Clears every screen stacked over the current step, so the new step replaces it in the
        // container, and back then follows onBackPressed's step rules.
        supportFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.accident_container, fragment).commit()
    }

    /**
     * Shows a screen over the current step, which keeps its views (and the results it is handed)
     * hidden under it; back returns to the step.
     */
    fun addFragmentToBackStack(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The step is hidden, not replaced, so it is not destroyed and keeps what it was given
        // while the added screen is on top.
        supportFragmentManager.findFragmentById(R.id.accident_container)?.let { transaction.hide(it) }
        // The fragment's class name serves as both its tag and its back stack entry name.
        transaction.add(R.id.accident_container, fragment, fragment.javaClass.toString())
            .addToBackStack(fragment.javaClass.toString())
            .commit()
    }

    override fun onBackPressed() {
        val current = supportFragmentManager.findFragmentById(R.id.accident_container)
        // The order matters: a stacked screen closes first, then a step that can go back
        // (IOnNavigatePrevious) does so, and otherwise the screen finishes.
        when {
            supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
            current is IOnNavigatePrevious -> current.onPrev()
            else -> finish()
        }
    }

    /**
     * Sends the accident: a complete one is marked for upload and its photos go to the server;
     * the registration follows when they are all there.
     */
    private fun send() {
        GlobalScope.launch(Dispatchers.Main) {
            // validateActive lists what is missing, and each item becomes a bulleted line; two
            // items A and B give "• A" and "• B" on separate lines.
            val missing = AccidentRepository.validateActive()
            if (missing.isNotEmpty()) {
                UniversalHelper.showAlertDialog(
                    this@AccidentActivity,
                    title = getString(R.string.accident_not_complete_title),
                    message = missing.joinToString("\n") { "• $it" }
                )
                return@launch
            }
            // Marked before the upload starts, so ProfileActivity's resending of accidents that
            // were not loaded can pick this one up if the upload does not finish.
            AccidentRepository.setRequestedUpload()
            AccidentRepository.saveDrivingLicense()
            // Not cancellable: only the upload's success or failure broadcast ends it.
            progress = KProgressHUD.create(this@AccidentActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .show()
            // The !! operators throw if there is no active accident or if it has no id.
            startUpload(this@AccidentActivity, AccidentRepository.activeAccident!!.id!!)
        }
    }

    private fun register() {
        GlobalScope.launch(Dispatchers.Main) {
            // Any exception from registration, a non-success result included, shows the failure
            // alert, which also dismisses the progress dialog.
            val number = try {
                registerActiveAccident()
            } catch (e: Exception) {
                e.printStackTrace()
                showSendingFailed()
                return@launch
            }
            // On success the server's number goes into the message, and the dialog's button
            // finishes the screen.
            progress?.dismiss()
            UniversalHelper.showAlertDialog(
                this@AccidentActivity,
                title = getString(R.string.accident_registered_title),
                message = getString(R.string.accident_registered, number)
            ) { finish() }
        }
    }

    private fun showSendingFailed() {
        progress?.dismiss()
        UniversalHelper.showAlertDialog(this, message = getString(R.string.accident_sending_failed))
    }

    companion object {
        const val IS_FOR_EXISTING_ACCIDENT_KEY = "isForExistingAccidentKey"

        /** Uploads the accident's photos in UploadPhotoService, which broadcasts how it goes. */
        fun startUpload(context: Context, accidentId: Int) {
            // The id goes under "accidentId", the key that the upload receiver here reads back.
            context.startService(Intent(context, UploadPhotoService::class.java).putExtra("accidentId", accidentId))
        }

        fun registerUploadReceiver(context: Context, receiver: BroadcastReceiver) {
            val filter = IntentFilter(UploadPhotoService.ACTION_INTENT_SERVICE)
            // From Android 13 the exported flag can be given; RECEIVER_NOT_EXPORTED limits the
            // receiver to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
        }

        /**
         * Registers the active accident, whose photos are uploaded, and marks it sent with the
         * number that the server gives; a refusal throws and leaves it not sent.
         */
        suspend fun registerActiveAccident(): String? {
            // register and ProfileActivity's upload receiver both catch the exception that this
            // cast throws.
            val result = ApiService.registerAccidentAsync() as Result.Success
            AccidentRepository.setIsSentAsync(result.data.DTPNumber)
            return result.data.DTPNumber
        }
    }
}
