/*
 * Shows a policy's VIN, body number, chassis number and licence plate as read-only rows, each with
 * a checkbox marking that the user disagrees with that value. On save it copies the four checkbox
 * states back into that Policy and leaves the screen. The Policy comes in through newInstance and
 * is changed in place, so any holder of the same object sees the new flags. onViewCreated fills
 * the rows and wires the save button, and onActivityCreated, which runs after it, sets up the
 * toolbar, whose home item pops the back stack.
 */
package com.ru.autoins.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.R.id as ViewIds
import com.ru.autoins.accidents.IHideRightMenuFragment
import com.ru.autoins.model.Policy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VehicleDataFragment : Fragment(), IHideRightMenuFragment {

    companion object {
        /**
         * An empty Bundle is attached as arguments, and the Policy reference is kept in the policy
         * field. With null, every field shows a dash, every box starts unchecked and save only
         * closes the screen.
         */
        fun newInstance(policy: Policy?) = VehicleDataFragment().apply {
            arguments = Bundle()
            this.policy = policy
        }
    }

    internal var policy: Policy? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment would not receive onOptionsItemSelected, including the
        // home item handled below.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vehicle_data, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both toolbar views are looked up inside the included toolbarLayout. The Toolbar is then
        // handed to the host, so the host must be a BaseActivity or the cast throws.
        requireView().findViewById<View>(ViewIds.toolbarLayout)
                .findViewById<TextView>(ViewIds.toolbarText)
                .text = getString(R.string.vehicle_title)

        (activity as BaseActivity).attachToolbar(
                requireView().findViewById<View>(ViewIds.toolbarLayout).findViewById<Toolbar>(ViewIds.toolbar))

        (activity as BaseActivity)
                .supportActionBar
                ?.setHomeAsUpIndicator(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button closes this screen by popping the activity's fragment back stack,
            // while other items fall through to the default handling.
            android.R.id.home -> {
                requireActivity().supportFragmentManager.popBackStack()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of the four rows is an included layout reusing the same child ids title,
        // description and checkBox. Lookups therefore go through the row container first, because
        // a direct findViewById would stop at the first match.
        requireView().findViewById<View>(ViewIds.checkVin)
                .findViewById<TextView>(ViewIds.title)
                .text = getString(R.string.vin)
        // The description field only displays the value, and disabling it keeps the user from
        // editing it.
        requireView().findViewById<View>(ViewIds.checkVin)
                .findViewById<EditText>(ViewIds.description)
                .isEnabled = false
        requireView().findViewById<View>(ViewIds.checkVin)
                .findViewById<EditText>(ViewIds.description)
                .setText(policy?.vin ?: "-")
        // A null policy leaves the box unchecked.
        requireView().findViewById<View>(ViewIds.checkVin)
                .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                .isChecked = policy?.isDisagreeWithVIN ?: false

        requireView().findViewById<View>(ViewIds.checkBodyNumber)
                .findViewById<TextView>(ViewIds.title)
                .text = getString(R.string.body_number)
        requireView().findViewById<View>(ViewIds.checkBodyNumber)
                .findViewById<EditText>(ViewIds.description)
                .isEnabled = false
        requireView().findViewById<View>(ViewIds.checkBodyNumber)
                .findViewById<EditText>(ViewIds.description)
                .setText(policy?.bodyNumber ?: "-")
        requireView().findViewById<View>(ViewIds.checkBodyNumber)
                .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                .isChecked = policy?.isDisagreeWithBodyNumber ?: false

        requireView().findViewById<View>(ViewIds.checkChassisNumber)
                .findViewById<TextView>(ViewIds.title)
                .text = getString(R.string.chassis_number)
        requireView().findViewById<View>(ViewIds.checkChassisNumber)
                .findViewById<EditText>(ViewIds.description)
                .isEnabled = false
        requireView().findViewById<View>(ViewIds.checkChassisNumber)
                .findViewById<EditText>(ViewIds.description)
                .setText(policy?.chassisNumber ?: "-")
        requireView().findViewById<View>(ViewIds.checkChassisNumber)
                .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                .isChecked = policy?.isDisagreeWithChassis ?: false

        requireView().findViewById<View>(ViewIds.checkGovernmentNumber)
                .findViewById<TextView>(ViewIds.title)
                .text = getString(R.string.government_number)
        requireView().findViewById<View>(ViewIds.checkGovernmentNumber)
                .findViewById<EditText>(ViewIds.description)
                .isEnabled = false
        requireView().findViewById<View>(ViewIds.checkGovernmentNumber)
                .findViewById<EditText>(ViewIds.description)
                .setText(policy?.licensePlate ?: "-")
        requireView().findViewById<View>(ViewIds.checkGovernmentNumber)
                .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                .isChecked = policy?.isDisagreeWithLicensePlate ?: false

        // Save runs on the main dispatcher, so the checkbox reads touch views on the UI thread.
        // Each flag is written only when policy is non-null, and the screen is popped either way.
        requireView().findViewById<OmegaCenterIconButton>(ViewIds.saveButton).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                policy?.isDisagreeWithVIN = requireView().findViewById<View>(ViewIds.checkVin)
                        .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                        .isChecked
                policy?.isDisagreeWithBodyNumber = requireView().findViewById<View>(ViewIds.checkBodyNumber)
                        .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                        .isChecked
                policy?.isDisagreeWithChassis = requireView().findViewById<View>(ViewIds.checkChassisNumber)
                        .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                        .isChecked
                policy?.isDisagreeWithLicensePlate = requireView().findViewById<View>(ViewIds.checkGovernmentNumber)
                        .findViewById<AppCompatCheckBox>(ViewIds.checkBox)
                        .isChecked
                // Popping happens after all four flags are written, so the previous screen finds
                // them already set on the shared Policy.
                fragmentManager?.popBackStack()
            }
        }
    }
}
