/*
 * Shows the settings screen with three switch rows, for fingerprint login, PIN login and backup,
 * each given an icon and a label and checked from the flags in AppPreferences. The switch
 * listeners write those flags back to AppPreferences.store and start SetupPinActivity,
 * EnterPinActivity or a Google sign-in permission request. onActivityResult applies a confirmed
 * PIN, re-reads all three switches from storage and turns the sign-in outcome into a local
 * broadcast. signInResultReceiver is registered for each view and removed in onDestroyView; it
 * unchecks backup when that broadcast reports an error. The screen also appends the number of days
 * left before the stored user code creation time plus 31 days.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.pin.EnterPinActivity
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.utility.AppPreferences
import java.util.concurrent.TimeUnit

/**
 * Фрагмент настроек.
 */
class SettingsFragment : Fragment() {
	/**
	 * Set in onCreateView by casting the host activity, so this fragment can only be hosted by
	 * ProfileActivity; any other host makes the cast throw.
	 */
	private var profileActivity: ProfileActivity? = null

	/**
	 * Runs after onViewCreated, so requireView() already returns the inflated layout; the host
	 * must also be a BaseActivity for the attachToolbar call.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		///
		// находим тулбар
		///
		requireView().findViewById<View>(R.id.toolbarLayout)
			.findViewById<TextView>(R.id.toolbarText).text = getString(R.string.settings_text)

		// подключаем тулбар
		(activity as BaseActivity).attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout)
			.findViewById<Toolbar>(R.id.toolbar))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_settings, container, false)
		profileActivity = activity as ProfileActivity
		return v
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// сперва скрываем отпечаток
		requireView().findViewById<View>(R.id.fingerprint).visibility = View.GONE

		// фингерпринт
		requireView().findViewById<View>(R.id.fingerprint).findViewById<ImageView>(R.id.icon).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_touch_id))
		requireView().findViewById<View>(R.id.fingerprint).findViewById<TextView>(R.id.itemText).setText(getString(R.string.use_fingerprint))

		// бекап
		requireView().findViewById<View>(R.id.backup).findViewById<ImageView>(R.id.icon).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_backup))
		requireView().findViewById<View>(R.id.backup).findViewById<TextView>(R.id.itemText).setText(getString(R.string.enable_backup))

		// пин
		requireView().findViewById<View>(R.id.pin).findViewById<ImageView>(R.id.icon).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_pin))
		requireView().findViewById<View>(R.id.pin).findViewById<TextView>(R.id.itemText).setText(getString(R.string.use_pin))

		// фингерпринт
		requireView().findViewById<View>(R.id.fingerprint).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.isFingerprintUsed()

		///
		// проверим, поддерживает ли уствойство сканер отпечатков
		///
		val fingerprintApiAvailable = RsaApplication.isFingerprintApiAvailable(requireActivity())
		if (fingerprintApiAvailable) {
			// телефон поддерживает сканер отпечатков, добавим возможность включить или
			// отключить вход по отпечатку

			requireView().findViewById<View>(R.id.fingerprint).visibility = View.VISIBLE
		} else  // сканер отпечатков не поддерживается, кнопку отрубаем
			if (!fingerprintApiAvailable) {
				requireView().findViewById<View>(R.id.fingerprint).visibility = View.GONE
			}

		// Absent keys read as false. All three switches get their state before any listener is
		// attached, so restoring them starts no activity and requests no backup.
		requireView().findViewById<View>(R.id.pin).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.store.getBoolean("use_pin_code_login", false)
		requireView().findViewById<View>(R.id.backup).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.store.getBoolean("enable_backup", false)

		requireView().findViewById<View>(R.id.fingerprint).findViewById<SwitchCompat>(R.id.swithButton)
			.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
				///
				// Устанавливаем отпечаток, как способ входа в приложение,
				// и обновляем информацио в настройках
				///
				AppPreferences.setUseFingerprint(isChecked)
				// Turning fingerprint on keeps PIN login on when it is on; when it is off, the check
				// below sets up a PIN, which turns it on.
				if (isChecked && AppPreferences.store.getBoolean("use_pin_code_login", false)) {
					val editor = AppPreferences.store.edit()
					editor.putBoolean("use_pin_code_login", true)
					editor.apply()
					requireView()
						.findViewById<View>(R.id.fingerprint)
						.findViewById<SwitchCompat>(R.id.swithButton)
						.isChecked = true
				}

				// если мы включаем испольование отпечатка, и при этом пин не был включен
				// то нам надо вывести настройку пина
				if (isChecked && !AppPreferences.store.getBoolean("use_pin_code_login", false)) {
					// The fingerprint flag is already saved above, so it stays set while the PIN
					// is being set up.
					startActivity(Intent(activity, SetupPinActivity::class.java))
				}
			}

		// настраиваем пин код
		requireView().findViewById<View>(R.id.pin).findViewById<SwitchCompat>(R.id.swithButton).setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
				// если выключаем использование пина
				if (!isChecked) {
					// запускаем экран ввода пина
					startActivityForResult(Intent(requireActivity(), EnterPinActivity::class.java)
						.putExtra("com.ru.autoins.EnterPinActivity.showActionButtonsKey", false)
						.putExtra("com.ru.autoins.EnterPinActivity.useFingerprint", false),
						RC_SETTINGS_FRAGMENT)
				} else {
					// если включаем использование пина, а пин не был включен,
					// то нам надо вывести настройку пина

					if (!AppPreferences.store.getBoolean("use_pin_code_login", false)) {
						// Switching PIN off does not clear the flag here; it opens
						// EnterPinActivity with RC_SETTINGS_FRAGMENT, and the flag is cleared only
						// in onActivityResult. Switching it on starts setup only while the stored
						// flag is still false.
						startActivity(Intent(activity, SetupPinActivity::class.java))
					}
				}
			}

		// настройки бекапа
		requireView().findViewById<View>(R.id.backup).findViewById<SwitchCompat>(R.id.swithButton).setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
				val editor = AppPreferences.store.edit()
				// The flag is stored before any sign-in. A later sign-in error unchecks the switch
				// through signInResultReceiver, and that runs this listener again with false.
				editor.putBoolean("enable_backup", isChecked)
				// apply() writes to disk in the background, but the new value is visible to
				// getBoolean calls at once.
				editor.apply()

				// при включении запрашиваем бекап
				if (isChecked) {
					Log.i("ProfileActivity", "request backup")
					// Tells the Android backup service that this app's data has changed, so it
					// schedules a backup.
					BackupManager(this@SettingsFragment.requireActivity().applicationContext).dataChanged()

					// попросим разрешение на использования гугл диска
					val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this@SettingsFragment.requireContext())
					val driveScopes = ProfileActivity.DRIVE_SCOPES
					// The code 1112 is matched in onActivityResult, which turns the result into a
					// SIGN_IN_INTENT_NAME broadcast.
					GoogleSignIn.requestPermissions(this@SettingsFragment,
						1112,
						lastSignedInAccount,
						*driveScopes)
				}
			}
		// A missing creation time reads as 0.
		val currentDateInMillis = AppPreferences.store.getLong("com.rsa.AuthRepository.USER_CODE_CREATION_DATE_KEY",
			0)
		// 31 * 86400 * 1000L is 2,678,400,000 ms, which is 31 days; the L on the last factor makes
		// the product a Long.
		val dateWhenPinWillExpire = currentDateInMillis + 31 * 86400 * 1000L
		val till = dateWhenPinWillExpire - System.currentTimeMillis()
		// convert truncates toward zero. For example, 907,200,000 ms (10.5 days) gives 10, and a
		// date that passed 12 hours ago gives 0.
		val daysTill = TimeUnit.DAYS.convert(till, TimeUnit.MILLISECONDS)
		val authorizationText = requireView().findViewById<TextView>(R.id.authorizationText)
		// Appends to the label text from the layout; each onCreateView inflates a fresh view, so
		// it is appended once per view.
		authorizationText.text = authorizationText.text
			.toString() + " " + daysTill
		// Registered for each view and removed in onDestroyView, so the receiver does not outlive
		// the view it changes.
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(signInResultReceiver,
			IntentFilter(SIGN_IN_INTENT_NAME))
	}

	override fun onDestroyView() {
		// Unregistered before super so that requireContext() is still attached.
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(signInResultReceiver)
		super.onDestroyView()
	}

	private val signInResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			// Only the error extra is read. A success broadcast or a null intent leaves the switch
			// unchanged.
			val signInError =
				intent?.getBooleanExtra(SIGN_IN_ERROR_EXTRA, false) == true
			if (signInError) {
				// сбрасываем переключатель бекапа
				if (requireView().findViewById<View>(R.id.backup)
						.findViewById<SwitchCompat>(R.id.swithButton).isChecked
				) {
					requireView()
						.findViewById<View>(R.id.backup)
						.findViewById<SwitchCompat>(R.id.swithButton)
						.isChecked = false
				}
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// экран ввода пина вернул RESULT_PIN_OK: отключаем пин и отпечаток
		if (requestCode == RC_SETTINGS_FRAGMENT && resultCode == EnterPinActivity.RESULT_PIN_OK) {
			// ставим значение
			val editor = AppPreferences.store.edit()
			// The flag is cleared only after EnterPinActivity returns RESULT_PIN_OK. A cancelled
			// entry leaves it true, and the refresh below checks the PIN switch again.
			editor.putBoolean("use_pin_code_login", false)
			editor.apply()

			AppPreferences.setUseFingerprint(false)
			// Unchecking fires the fingerprint listener with false, which stores false again and
			// starts nothing.
			requireView()
				.findViewById<View>(R.id.fingerprint)
				.findViewById<SwitchCompat>(R.id.swithButton)
				.isChecked = false
		}

		// обновляем
		requireView().findViewById<View>(R.id.pin).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.store.getBoolean("use_pin_code_login", false)
		// The refresh runs for every request code, including 1112, so any switch state that does
		// not match the stored flags is reset.
		requireView().findViewById<View>(R.id.fingerprint).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.isFingerprintUsed()
		requireView().findViewById<View>(R.id.backup).findViewById<SwitchCompat>(R.id.swithButton).isChecked = AppPreferences.store.getBoolean("enable_backup", false)
		if (requestCode == 1112) {
			val intent = Intent(SIGN_IN_INTENT_NAME)
			// Sign-in counts as successful only with RESULT_OK and non-null data; anything else is
			// reported as an error.
			if (resultCode == Activity.RESULT_OK && data != null) {
				intent.putExtra(SIGN_IN_SUCCESS_EXTRA, true)
			} else {
				intent.putExtra(SIGN_IN_ERROR_EXTRA, true)
			}
			// Delivered to signInResultReceiver and to any other local receiver registered for
			// SIGN_IN_INTENT_NAME in this process.
			LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
		}
	}

	companion object {
		const val RESET = "SettingsFragment.reset"
		/**
		 * Request code for the PIN check started when the PIN switch is turned off;
		 * onActivityResult matches it.
		 */
		const val RC_SETTINGS_FRAGMENT = 9898
		const val SIGN_IN_ERROR_EXTRA = "sign_in_error"
		const val SIGN_IN_SUCCESS_EXTRA = "sign_in_success"
		const val SIGN_IN_INTENT_NAME = "sign_in_intent"

		/**
		 * @return новый фрагмент настроек
		 */
		fun newInstance(): SettingsFragment {
			// Attaches an empty arguments Bundle, so the arguments of a new fragment are never
			// null.
			val fragment = SettingsFragment()
			val args = Bundle()
			fragment.arguments = args
			return fragment
		}
	}
}
