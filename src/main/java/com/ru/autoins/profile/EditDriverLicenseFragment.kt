/*
 * Shows a form for editing a driving license's series, number, issue date and expiry date, then
 * saves the edited values back onto the same license object. newInstance puts the license in the
 * arguments, and onViewCreated fills the four fields from it, each showing the updated value if
 * there is one and the original value otherwise. The save button checks the inputs, writes the
 * updated fields, calls the repository, sends the license to the target fragment and pops the back
 * stack. onSaveInstanceState and onViewCreated together keep the four typed texts across
 * recreation.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.accidents.IHideRightMenuFragment
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.helpers.showDatePickerDialog
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.repository.DrivingLicenseRepository


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EditDriverLicenseFragment : Fragment(), IHideRightMenuFragment {

    companion object {

        /**
         * Intent extra key under which the save handler sends the edited license to the target
         * fragment.
         */
        const val RESULT_DATA: String = "EditDriverLicenseFragment.data"

        /**
         * A null license is accepted, and every later access to it uses a safe call.
         */
        fun newInstance(driverLicense: DrivingLicense?): EditDriverLicenseFragment {
            val args = Bundle()
            args.putSerializable("driverLicense", driverLicense)
            val fragment = EditDriverLicenseFragment()
            fragment.arguments = args
            // The license is kept in a field and in the arguments Bundle, from which a fragment
            // that the system recreates takes it again; every use below is null-safe.
            fragment.driverLicense = driverLicense
            return fragment
        }
    }

    /**
     * Set by newInstance. When the system rebuilds the fragment through its no-argument
     * constructor, this is null, and onViewCreated then reads the license from the arguments.
     */
    @JvmField
    var driverLicense: DrivingLicense? = null

    /**
     * Holds, in order, serial, number, issue date and expiry date. This order also indexes the
     * saved "fields" list, so it must match in onSaveInstanceState and in the restore loop.
     */
    private var fields: List<EditText> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_driver_license, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onOptionsItemSelected receives the toolbar's home button clicks.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host is cast to BaseActivity without a check, so any other host throws a
        // ClassCastException. The as? cast hides the bottom bar only when the host is a
        // ProfileActivity.
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText)
            .text = getString(R.string.edit_data_title)
        (activity as BaseActivity).attachToolbar(
            requireView().findViewById<View>(R.id.toolbarLayout)
                .findViewById<Toolbar>(R.id.toolbar)
        )
        (activity as? ProfileActivity)?.visibilityBottomNavigationBar(false)
        (activity as BaseActivity).supportActionBar?.setHomeAsUpIndicator(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The field wins over the Bundle, so a license set directly on the instance is not
        // replaced.
        driverLicense = driverLicense ?: arguments?.getSerializable("driverLicense") as DrivingLicense?
        val serialAndNumber = requireView().findViewById<View>(R.id.serialAndNumber)

        val titleFirst = serialAndNumber.findViewById<TextView>(R.id.titleFirst)
        titleFirst.text = context?.getString(R.string.serial_text)
        val titleSecond = serialAndNumber.findViewById<TextView>(R.id.titleSecond)
        titleSecond.text = context?.getString(R.string.number_text)

        val serialField = serialAndNumber.findViewById<EditText>(R.id.descriptionFirst)
        val numberField = serialAndNumber.findViewById<EditText>(R.id.descriptionSecond)
        serialField.setText(driverLicense?.updatedSeries ?: driverLicense?.series)
        numberField.setText(driverLicense?.updatedNumber ?: driverLicense?.number)

        // Strips all whitespace from the typed input
        val filter = InputFilter { source, start, end, dest, dstart, dend -> source.toString().filterNot { it.isWhitespace() } }
        // Filters run in array order, so whitespace is removed before the length is counted:
        // pasting "77 AB 123456" inserts "77AB123456", which is exactly 10 characters. The prefill
        // above was set before these filters, so it is not stripped.
        serialField.filters = arrayOf<InputFilter>(filter, InputFilter.LengthFilter(10))
        numberField.filters = arrayOf<InputFilter>(filter, InputFilter.LengthFilter(10))

        val dateAndTime = requireView().findViewById<View>(R.id.dateAndTime)
        dateAndTime.findViewById<TextView>(R.id.titleFirst).text = context?.getString(R.string.date_of_issue)
        dateAndTime.findViewById<TextView>(R.id.titleSecond).text = context?.getString(R.string.validity)

        val issueDateField = dateAndTime.findViewById<EditText>(R.id.descriptionFirst)
        val expiryDateField = dateAndTime.findViewById<EditText>(R.id.descriptionSecond)

        // Without focus no keyboard opens, so these texts change only through the click listeners
        // set below.
        issueDateField.isFocusable = false
        issueDateField.setText(driverLicense?.updatedIssueDate ?: driverLicense?.issueDate)
        expiryDateField.isFocusable = false
        expiryDateField.setText(driverLicense?.updatedExpiryDate ?: driverLicense?.expiryDate)

        // Both rows' fields share their ids, so the views' own saved texts would mix: the four
        // texts are kept in the fragment's state instead (onSaveInstanceState) and set back here.
        fields = listOf(serialField, numberField, issueDateField, expiryDateField)
        fields.forEachIndexed { i, field ->
            field.isSaveEnabled = false
            // Restored texts replace the prefill. getOrNull leaves a field with its prefill when
            // the list is missing or shorter.
            savedInstanceState?.getStringArrayList("fields")?.getOrNull(i)?.let { field.setText(it) }
        }

        Log.i("###", driverLicense?.number.toString())
        // Each date is null when neither the updated nor the original value is set. The two
        // results are passed to the pickers.
        val issueDate = (driverLicense?.updatedIssueDate ?: driverLicense?.issueDate)?.let { DateFormatter.stringToDate(it) }
        val expiryDate = (driverLicense?.updatedExpiryDate ?: driverLicense?.expiryDate)?.let { DateFormatter.stringToDate(it) }

        // The issue picker and the expiry picker get the same moment, the current time plus one
        // second, but in opposite argument positions.
        val issueDatePicker = showDatePickerDialog(activity, issueDate, null, System.currentTimeMillis() + 1000) { year, monthOfYear, dayOfMonth -> }
        issueDateField.setOnClickListener(issueDatePicker)
        val expiryDatePicker = showDatePickerDialog(activity, expiryDate, System.currentTimeMillis() + 1000, null) { year, monthOfYear, dayOfMonth -> }
        expiryDateField.setOnClickListener(expiryDatePicker)

        requireView().findViewById<OmegaCenterIconButton>(R.id.saveButton).setOnClickListener {
                // All three checks run before the if, so every empty field gets its error mark;
                // with && only the first failure would show. The expiry date is not checked and
                // may stay empty.
                val isSerial = isNotError(serialField)
                val isNumber = isNotError(numberField)
                val isIssueDate = isNotError(issueDateField)

                if (isSerial && isNumber && isIssueDate) {
                    val serial = serialField.text.toString().trim()
                    val number = numberField.text.toString().trim()
                    val startDate = issueDateField.text.toString().trim()
                    val endDate = expiryDateField.text.toString().trim()

                    // A text that is empty after trimming is stored as null, so the ?: chains
                    // above fall back to the original value: "  " becomes "" and then null.
                    driverLicense?.updatedSeries = if (serial.isNotEmpty()) serial else null
                    driverLicense?.updatedNumber = if (number.isNotEmpty()) number else null
                    driverLicense?.updatedIssueDate = if (startDate.isNotEmpty()) startDate else null
                    driverLicense?.updatedExpiryDate = if (endDate.isNotEmpty()) endDate else null

                    // The result reaches the target fragment before the back stack is popped,
                    // while this fragment's fields are still available.
                    GlobalScope.launch(Dispatchers.Main) {
                        DrivingLicenseRepository.updateAsync(driverLicense)
                        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra(RESULT_DATA, driverLicense))
                        fragmentManager?.popBackStack()
                    }
                }
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored in the order of fields, which is the index the restore loop in onViewCreated
        // expects.
        outState.putStringArrayList("fields", fields.mapTo(ArrayList()) { it.text.toString() })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The home button leaves without saving, so no result is sent to the target
                // fragment.
                requireActivity().supportFragmentManager.popBackStack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * TextUtils.isEmpty only checks the length, so a text of spaces passes. An empty field gets a
     * fixed error message and returns false.
     */
    private fun isNotError(et: EditText): Boolean {
        return if (!TextUtils.isEmpty(et.text.toString())) {
            true
        } else {
            et.error = "Это поле\nне может быть пустым"
            false
        }
    }
}
