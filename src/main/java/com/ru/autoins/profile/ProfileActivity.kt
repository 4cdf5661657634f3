/*
 * Hosts the signed-in user's screens. The bottom navigation swaps root fragments in
 * content_profile and clears the back stack, while addFragmentWithBackStack stacks screens and on
 * a tablet sends a profile row's screen to detail_container. While resumed it listens for photo
 * upload broadcasts, registers the active accident after a successful upload and refreshes the
 * history; each resume also offers to continue the last incomplete accident and resends one
 * accident that was not loaded. Starting a registration first checks location permission, location
 * providers and network, then starts AccidentRepository and opens AccidentActivity. Once settings
 * grants Drive access the data is backed up, and on first creation it is restored when backup is
 * on.
 */
package com.ru.autoins.profile

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.api.Scope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.api.services.drive.DriveScopes
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.utility.Device
import com.ru.autoins.utility.UploadPhotoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.ru.autoins.backup.BackupHelper
import com.ru.autoins.backup.GoogleDriveServiceHelper
import com.ru.autoins.backup.SpaceTypeEnum
import com.ru.autoins.utility.AppPreferences

/**
 * The signed-in user's home: the profile, the start of an accident registration and help, behind a
 * bottom navigation. On a tablet the screen that a profile row opens goes to the detail pane.
 */
class ProfileActivity : BaseActivity() {

    /** On a tablet the next screen opens beside the profile, in detail_container. */
    val showNext: Boolean
        get() = Device.isTablet()

    /** Set by the accident history while it is shown; called when an upload ends. */
    var refreshHistory: (() -> Unit)? = null

    private lateinit var bottomNavigation: BottomNavigationView

    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The failure's message may be null: its presence is what tells.
            val failed = intent?.hasExtra(UploadPhotoService.EXTRA_KEY_UPLOAD_FAILED) == true
            // Any broadcast that reports neither failure nor success is ignored.
            val uploaded = intent?.getBooleanExtra(UploadPhotoService.EXTRA_KEY_RESULT, false) == true
            if (!failed && !uploaded) return
            GlobalScope.launch(Dispatchers.Main) {
                // Only after a successful upload is the active accident registered; a registration
                // error is only logged, and the history refreshes either way.
                if (!failed) {
                    try {
                        AccidentActivity.registerActiveAccident()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Null while the history is not shown.
                refreshHistory?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The detail pane is shown only on tablets.
        findViewById<View>(R.id.detail_container).visibility = if (showNext) View.VISIBLE else View.GONE

        bottomNavigation = findViewById(R.id.bottom_navigation)
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Each tab builds a new fragment, and showRoot clears the back stack.
                R.id.navigation_profile -> showRoot(ProfileFragment.newInstance(showNext))
                R.id.navigation_crash_car -> showRoot(CrashCarFragment.newInstance { startAccidentRegistration() })
                R.id.navigation_help -> showRoot(HelpFragment.newInstance())
            }
            // Returning true marks the tapped item as selected.
            true
        }
        if (savedInstanceState == null) {
            // First creation opens the profile; after recreation the restored fragment stays.
            showRoot(ProfileFragment.newInstance(showNext))
        }
        // A registration screen that the system made anew gets its next step again.
        (supportFragmentManager.findFragmentById(R.id.content_profile) as? CrashCarFragment)?.onNextStep = { startAccidentRegistration() }
        // Registered from onCreate to onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(driveAccessReceiver, IntentFilter(SettingsFragment.SIGN_IN_INTENT_NAME))
        // The restore runs on first creation only, not after recreation.
        if (savedInstanceState == null) restoreBackup()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driveAccessReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This receiver is registered only between onResume and onPause, so uploads that end while
        // another screen is in front are not seen here.
        AccidentActivity.registerUploadReceiver(this, uploadReceiver)
        GlobalScope.launch(Dispatchers.Main) {
            // Both run one after the other on the main thread, the offer first.
            offerLastIncompleteAccident()
            sendNotLoadedAccidents()
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(uploadReceiver)
    }

    private fun showRoot(fragment: Fragment) {
        // Clears every stacked screen, the detail pane's too, so the new root starts with an empty
        // back stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_profile, fragment, fragment.javaClass.toString())
            .commit()
    }

    /**
     * Shows a screen that back returns from; a profile row's screen (toDetail) opens in the detail
     * pane on a tablet.
     */
    fun addFragmentWithBackStack(fragment: Fragment, toDetail: Boolean) {
        // On a phone every screen goes to content_profile.
        val container = if (toDetail && showNext) R.id.detail_container else R.id.content_profile
        supportFragmentManager.beginTransaction()
            .replace(container, fragment, fragment.javaClass.toString())
            .addToBackStack(fragment.javaClass.toString())
            .commit()
    }

    fun visibilityBottomNavigationBar(visible: Boolean) {
        bottomNavigation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // Back pops stacked screens one at a time, the detail pane's included, and then finishes.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private suspend fun offerLastIncompleteAccident() {
        // Nothing is offered when there is no incomplete accident.
        val accident = RsaApplication.instance.getLastIncompleteAccident() ?: return
        UniversalHelper.showAlertDialog(
            this,
            getString(R.string.yes),
            getString(R.string.no),
            message = getString(R.string.continue_incomplete_accident)
        ) {
            // Yes loads that accident into AccidentRepository before AccidentActivity opens at its
            // vehicles step.
            GlobalScope.launch(Dispatchers.Main) {
                AccidentRepository.startAsync(accident.userId, accident.id)
                startActivityForResult(
                    Intent(this@ProfileActivity, AccidentActivity::class.java).putExtra(AccidentActivity.IS_FOR_EXISTING_ACCIDENT_KEY, true),
                    REQUEST_ACCIDENT
                )
            }
        }
    }

    /**
     * Accidents whose sending was asked for but did not finish are sent again, one at a time,
     * while the network is up.
     */
    private suspend fun sendNotLoadedAccidents() {
        // Skips while offline or while the upload service is already running, so only one upload
        // runs at a time.
        if (!RsaApplication.networkState.isAvailable || UploadPhotoService.isIntentServiceRunning) return
        // Only the first accident is sent; the rest wait for later resumes.
        val accident = AccidentRepository.getNotLoadedAccidents().firstOrNull() ?: return
        // It is made active first, since the upload receiver registers the active accident.
        AccidentRepository.startAsync(accident.userId, accident.id)
        AccidentActivity.startUpload(this, accident.id!!)
    }

    /**
     * The checks before a registration starts; each failure is a BadPreconditionException.
     */
    private fun checkPreconditions() {
        // The checks run in order (permission, then a location provider, then network), and the
        // first failure is thrown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw BadPreconditionException.Permissions()
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either GPS or network location is enough.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            throw BadPreconditionException.Location()
        }
        if (!RsaApplication.networkState.isAvailable) {
            throw BadPreconditionException.Connection()
        }
    }

    private fun startAccidentRegistration() {
        try {
            checkPreconditions()
        } catch (e: BadPreconditionException) {
            // A missing permission is requested, and registration starts again from
            // onRequestPermissionsResult; the other failures only show an explanation.
            when (e) {
                is BadPreconditionException.Permissions -> ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSIONS
                )
                is BadPreconditionException.Location -> UniversalHelper.showAlertDialog(this, message = getString(R.string.precondition_location))
                is BadPreconditionException.Connection -> UniversalHelper.showAlertDialog(this, message = getString(R.string.precondition_connection))
            }
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            // The current user's id, or null when there is no current user, goes to startAsync.
            AccidentRepository.startAsync(UserRepository.getCurrentUserAsync()?.userId)
            startActivityForResult(Intent(this@ProfileActivity, AccidentActivity::class.java), REQUEST_ACCIDENT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSIONS) return
        // Only the first result, fine location, decides; an empty array, as from a cancelled
        // request, counts as refused.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAccidentRegistration()
        } else {
            UniversalHelper.showAlertDialog(this, message = getString(R.string.precondition_permissions))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACCIDENT) {
            // The history refreshes whatever the registration's result.
            refreshHistory?.invoke()
        }
        // After the user grants Drive access, the restore runs again and now passes the permission
        // check.
        if (requestCode == REQUEST_DRIVE_RESTORE && resultCode == RESULT_OK) restoreBackup()
    }

    // Backup to Google Drive: once the settings' backup switch gets Drive access, the database and
    // the photos go to the app's Drive folder; with backup on (on a new install its flag comes back
    // through Android's backup of preferences) they are restored after sign-in.

    private val driveAccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only a successful sign-in starts a backup.
            if (intent?.getBooleanExtra(SettingsFragment.SIGN_IN_SUCCESS_EXTRA, false) != true) return
            // With no signed-in Google account nothing is backed up.
            backupHelper()?.apply {
                backupDb()
                backupAllPhotos()
            }
        }
    }

    private fun restoreBackup() {
        // Restores only when the user turned backup on; the flag defaults to off.
        if (!AppPreferences.store.getBoolean(AppPreferences.ENABLE_BACKUP, false)) return
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // Without the Drive scope the user is asked for it, and the answer comes to
        // onActivityResult under REQUEST_DRIVE_RESTORE.
        if (!GoogleSignIn.hasPermissions(account, *DRIVE_SCOPES)) {
            return GoogleSignIn.requestPermissions(this, REQUEST_DRIVE_RESTORE, account, *DRIVE_SCOPES)
        }
        backupHelper()?.apply {
            restoreDb()
            restoreAllPhotos()
        }
    }

    /** Drive for the signed-in Google account, at the root URL of the rsa.drive.url setting if set. */
    private fun backupHelper(): BackupHelper? {
        val account = GoogleSignIn.getLastSignedInAccount(this)?.account ?: return null
        // The credential is for the signed-in account, with the app-data scope.
        val credential = GoogleAccountCredential.usingOAuth2(this, DRIVE_SCOPES.map { it.scopeUri }).setSelectedAccount(account)
        val drive = Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setApplicationName(getString(R.string.app_name))
        // Without the system property the Drive client keeps its default root URL.
        System.getProperty("rsa.drive.url")?.let { drive.setRootUrl(it) }
        // Files go to the app's own folder on Drive, the space that DRIVE_APPDATA grants.
        return BackupHelper(GoogleDriveServiceHelper(drive.build(), SpaceTypeEnum.APP_FOLDER, this))
    }

    companion object {
        /** AccidentRowType starts a resumed registration with this code too. */
        const val REQUEST_ACCIDENT = 666
        /**
         * These codes differ from REQUEST_ACCIDENT, so onActivityResult and
         * onRequestPermissionsResult can tell the requests apart.
         */
        private const val REQUEST_PERMISSIONS = 667
        private const val REQUEST_DRIVE_RESTORE = 668

        /** Google Drive access that the backup asks for: the app's own data folder. */
        val DRIVE_SCOPES = arrayOf(Scope(DriveScopes.DRIVE_APPDATA))
    }
}
