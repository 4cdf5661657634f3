/*
 * Builds the profile menu screen: it fills several included menu rows with an icon, label,
 * background tint and text colour, and wires each row's click either to push a child fragment onto
 * the host activity's back stack or to open a store page. Styling branches on Device.isTablet():
 * tablets get colour-state selectors, a visible exit button and one highlighted row at a time,
 * while phones get fixed coloured icons and no exit button. The host is cast to ProfileActivity in
 * onCreateView, and onActivityCreated relies on that reference. The toolbar is attached in
 * onActivityCreated and detached in onDestroyView.
 */
package com.ru.autoins.profile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.utility.Device

class ProfileFragment : Fragment(), IExitFragment
{
    companion object
    {
        // The flag is stored only in the field, and the Bundle is left empty, so a fragment that
        // the system recreates through the no-argument constructor starts with showNext at its
        // default of false.
        fun newInstance(showNext: Boolean) = ProfileFragment().apply {
            arguments = Bundle()
            this.showNext = showNext
        }
    }

    private var showNext = false
    // Assigned in onCreateView; any access before that throws
    // UninitializedPropertyAccessException.
    lateinit var profileActivity : ProfileActivity

    // Runs after onCreateView, so requireView() and profileActivity are both available here.
    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        (activity as BaseActivity).attachToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), getString(R.string.profile_title))
        profileActivity.visibilityBottomNavigationBar(true)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Tells the host that this fragment takes part in building the options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // ProfileActivity.
        profileActivity = activity as ProfileActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The exit button shows only on tablets; a tap opens a confirmation dialog, and only its
        // positive action finishes the host activity.
        view.findViewById<ImageButton>(R.id.exit).let { exit ->
            exit.visibility = if (Device.isTablet()) View.VISIBLE else View.GONE
            exit.setOnClickListener {
                UniversalHelper.showAlertDialog(
                    this.context!!,
                    getString(R.string.yes),
                    getString(R.string.no),
                    getString(R.string.warning),
                    getString(R.string.exit_info)
                ) { profileActivity.finish() }
            }
        }

        // With showNext set, the licence row is marked selected and DriverLicenseFragment is
        // pushed at once, with the flag passed on to it. This runs before the row is styled, but
        // selectedItem only sets isSelected, so the order does not affect the row's look.
        if(showNext) {
            requireView().findViewById<View>(R.id.driver_license_item).let {
                selectedItem(it)
                profileActivity.addFragmentWithBackStack(DriverLicenseFragment.newInstance(showNext), true)
            }
        }

        // ##### История вождения ТС
        requireView().findViewById<View>(R.id.driver_license_item)
            .findViewById<ImageView>(R.id.icon)
            .let { setIcon(it, R.drawable.selector_ic_driver_license, R.drawable.ic_driver_license_pink) }
        requireView().findViewById<View>(R.id.driver_license_item)
            .findViewById<TextView>(R.id.profile_text)
            .let {
                it.text = getString(R.string.driver_license_text)
                changeColor(it)
            }
        requireView().findViewById<View>(R.id.driver_license_item)
            .let { setBackground(it) }
        // The row is hidden, but its click listener is still attached below, so it becomes usable
        // again once its visibility changes.
        requireView().findViewById<View>(R.id.driver_license_item).visibility = View.GONE
        requireView().findViewById<View>(R.id.driver_license_item).setOnClickListener {
            selectedItem(it)
            profileActivity.addFragmentWithBackStack(DriverLicenseFragment.newInstance(showNext), true)
        }

        // ##### Удобный полис
        requireView().findViewById<View>(R.id.polices).findViewById<ImageView>(R.id.icon)
            .let { setIcon(it, R.drawable.selector_polices, R.drawable.ic_polices_yellow) }
        requireView().findViewById<View>(R.id.polices).findViewById<TextView>(R.id.profile_text)
            .let { it.text = getString(R.string.polices_text) }
        requireView().findViewById<View>(R.id.polices)
            .let { setBackground(it) }
        requireView().findViewById<View>(R.id.polices).findViewById<TextView>(R.id.profile_text)
            .let { changeColor(it) }
        requireView().findViewById<View>(R.id.polices).visibility = View.GONE
        requireView().findViewById<View>(R.id.polices).setOnClickListener {
            selectedItem(it)
            profileActivity.addFragmentWithBackStack(PolicyListFragment(), true)
        }

        // ##### Информация об аварии
        requireView().findViewById<View>(R.id.history_crash_car).findViewById<ImageView>(R.id.icon)
            .let { setIcon(it, R.drawable.selector_crash_car, R.drawable.ic_crash_car_red) }
        requireView().findViewById<View>(R.id.history_crash_car).findViewById<TextView>(R.id.profile_text)
            .let { it.text = getString(R.string.history_crash_car_text) }
        requireView().findViewById<View>(R.id.history_crash_car)
            .let { setBackground(it) }
        requireView().findViewById<View>(R.id.history_crash_car).findViewById<TextView>(R.id.profile_text)
            .let { changeColor(it) }
        // This row and the download row are the only ones that stay visible after setup.
        requireView().findViewById<View>(R.id.history_crash_car).setOnClickListener {
            selectedItem(it)
            profileActivity.addFragmentWithBackStack(AccidentHistoryFragment(), true)
        }

        // ##### Скачать приложение
        requireView().findViewById<View>(R.id.rollout_profile_download_app).findViewById<ImageView>(R.id.icon)
            .let { setIcon(it, R.drawable.selector_ic_rollout_download_link, R.drawable.ic_rollout_download_icon) }
        requireView().findViewById<View>(R.id.rollout_profile_download_app).findViewById<TextView>(R.id.profile_text)
            .let { it.text = getString(R.string.rollout_download_app_button) }
        requireView().findViewById<View>(R.id.rollout_profile_download_app)
            .let { setBackground(it) }
        requireView().findViewById<View>(R.id.rollout_profile_download_app).findViewById<TextView>(R.id.profile_text)
            .let { changeColor(it) }
        // This row does not call selectedItem and is missing from that method's list, so tapping
        // it leaves the current highlight unchanged.
        requireView().findViewById<View>(R.id.rollout_profile_download_app).setOnClickListener {
            val appPackageName = getString(R.string.rollout_app_package_name)
            // The market: scheme is tried first; if no activity can handle it, the catch block
            // opens the same package through the https store page instead.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))) }
            catch (e: ActivityNotFoundException) { // if there is no Google Play on device
                startActivity (Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=$appPackageName&hl=ru&gl=US")))
            }
        }

        // ##### Настройки
        requireView().findViewById<View>(R.id.settings).findViewById<ImageView>(R.id.icon)
            .let { setIcon(it, R.drawable.selector_setting, R.drawable.ic_setting_purple) }
        requireView().findViewById<View>(R.id.settings).findViewById<TextView>(R.id.profile_text)
            .let { it.text = getString(R.string.settings_text) }
        requireView().findViewById<View>(R.id.settings)
            .let { setBackground(it) }
        requireView().findViewById<View>(R.id.settings).findViewById<TextView>(R.id.profile_text)
            .let { changeColor(it) }
        requireView().findViewById<View>(R.id.settings).visibility = View.GONE
        requireView().findViewById<View>(R.id.settings).setOnClickListener {
            selectedItem(it)
            profileActivity.addFragmentWithBackStack(SettingsFragment(), true)
        }
    }

    // The toolbar is detached before super tears down the view that owns it.
    override fun onDestroyView() {
        (activity as BaseActivity).attachToolbar(null)
        super.onDestroyView()
    }

    // On tablets the text colour follows the selector, so it changes with the row's selected
    // state; on phones the layout's own colour is kept.
    private fun changeColor(textView: TextView) {
        if(Device.isTablet())
            textView.setTextColor(ContextCompat.getColorStateList(textView.context, R.color.selector_text_color))
    }

    // Tints the row background from a selector on tablets only; phone rows keep their original
    // background.
    private fun setBackground(view: View) {
        if(Device.isTablet())
            view.setBackgroundTintList(ContextCompat.getColorStateList(view.context, R.color.selector_item_color))
    }

    // Picks the drawable by device type. For example, the licence row gets
    // selector_ic_driver_license on a tablet and ic_driver_license_pink on a phone.
    private fun setIcon(view: ImageView, tabletResId: Int, mobileResId: Int) {
        val resId = if(Device.isTablet()) tabletResId else mobileResId
        view.setImageDrawable(ContextCompat.getDrawable(view.context, resId))
    }

    // Keeps at most one of the four listed rows selected. It clears isSelected on every listed row
    // except v, then sets it on v. On phones it does nothing.
    private fun selectedItem(v: View) {
        if(Device.isTablet()) {
            val list = listOf<View>(
                requireView().findViewById(R.id.driver_license_item),
                requireView().findViewById(R.id.polices),
                requireView().findViewById(R.id.history_crash_car),
                requireView().findViewById(R.id.settings)
            )
            list.filter { it != v }.forEach { it.isSelected = false }
            v.isSelected = true
        }
    }
}
