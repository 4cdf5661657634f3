/*
 * Shows the current user's driving license as read-only fields on the profile screen and opens
 * EditDriverLicenseFragment to change it. onViewCreated loads the license in a coroutine tied to
 * the view, fills two groups of fields (the received data and the updated data), and picks their
 * visibility from isUpdated and hasEsiaData. The edit screen is started with this fragment as its
 * target, and its result comes back through onActivityResult, which refreshes only the updated
 * group. profileActivity is set in onCreateView and must be set before onActivityCreated uses it;
 * the toolbar attached in onActivityCreated is detached in onDestroyView.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.repository.DrivingLicenseRepository
import com.ru.autoins.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DriverLicenseFragment : Fragment() {

    /**
     * Set only by newInstance and not stored in arguments, so a fragment the system recreates from
     * an empty Bundle has false here.
     */
    private var showNext: Boolean = false
    /**
     * Cast in onCreateView; a host that is not a ProfileActivity throws ClassCastException there.
     */
    private lateinit var profileActivity: ProfileActivity

    /**
     * These four views are bound in onViewCreated; onActivityResult checks infoTextView with
     * isInitialized before it touches any of them.
     */
    lateinit var infoTextView: TextView
    lateinit var secondHeader: TextView
    lateinit var editDate: View
    lateinit var editSerialNumber: View

    companion object {
        /**
         * Passed to setTargetFragment and compared in onActivityResult to recognise the edit
         * screen's result.
         */
        const val REQUEST_CODE = 1888
        fun newInstance(showNext: Boolean) =
            DriverLicenseFragment().apply {
                arguments = Bundle()
                this.showNext = showNext
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_driver_license_fragmment, container, false)
        profileActivity = activity as ProfileActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        infoTextView = view.findViewById(R.id.info)
        secondHeader = view.findViewById(R.id.secondHeader)
        editDate = view.findViewById(R.id.editDate)
        editSerialNumber = view.findViewById(R.id.editSerialNumber)

        // Shared by the coroutine and the edit button's listener; it stays null until loading
        // finishes, so a click before then passes null to EditDriverLicenseFragment.newInstance.
        var item: DrivingLicense? = null

        // Runs on the main thread in the view's lifecycle scope, so it is cancelled with the view,
        // and requireView inside it refers to the same view. The user's userId, or null when there
        // is no user, selects the license.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val user = UserRepository.getCurrentUserAsync()
            val drivingLicense = DrivingLicenseRepository.getDrivingLicenseForUserAsync(user?.userId)
            item = drivingLicense
            // serialAndNumber and dateAndTime hold children with the same ids (titleFirst,
            // descriptionFirst and so on), so each lookup goes through its container first to
            // reach the right copy.
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<TextView>(R.id.titleFirst).setText(context?.getString(R.string.serial_text))
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<TextView>(R.id.titleSecond).setText(context?.getString(R.string.number_text))
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<EditText>(R.id.descriptionFirst).setText(item?.series)
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            requireView().findViewById<View>(R.id.serialAndNumber).findViewById<EditText>(R.id.descriptionSecond).setText(item?.number)
            requireView().findViewById<View>(R.id.serialAndNumber).elevation = 0.0f


            requireView().findViewById<View>(R.id.dateAndTime).findViewById<TextView>(R.id.titleFirst).setText(context?.getString(R.string.date_of_issue))
            requireView().findViewById<View>(R.id.dateAndTime).findViewById<TextView>(R.id.titleSecond).setText(context?.getString(R.string.validity))
            requireView().findViewById<View>(R.id.dateAndTime).findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            requireView().findViewById<View>(R.id.dateAndTime).findViewById<EditText>(R.id.descriptionFirst).setText(item?.issueDate)
            requireView().findViewById<View>(R.id.dateAndTime).findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            requireView().findViewById<View>(R.id.dateAndTime).findViewById<EditText>(R.id.descriptionSecond).setText(item?.expiryDate)
            requireView().findViewById<View>(R.id.dateAndTime).elevation = 0.0f

            // The updated group is shown only when a license exists and isUpdated returns true; a
            // null license takes the else branch.
            if (drivingLicense?.isUpdated() == true) {
                infoTextView.visibility = View.GONE
                secondHeader.visibility = View.VISIBLE
                editDate.visibility = View.VISIBLE
                editSerialNumber.visibility = View.VISIBLE
            } else {
                infoTextView.visibility = View.VISIBLE
                secondHeader.visibility = View.GONE
                editDate.visibility = View.GONE
                editSerialNumber.visibility = View.GONE
            }

            // Runs after the isUpdated check and can override it. For example, with an updated
            // license but no hasEsiaData, infoTextView is first hidden and then shown again here
            // with the fixed message. With a null license, both groups and the header are hidden.
            if (drivingLicense?.hasEsiaData() == true) {
                requireView().findViewById<TextView>(R.id.firstHeader).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.serialAndNumber).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.dateAndTime).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.firstHeader).visibility = View.GONE
                requireView().findViewById<View>(R.id.serialAndNumber).visibility = View.GONE
                requireView().findViewById<View>(R.id.dateAndTime).visibility = View.GONE
                infoTextView.visibility = View.VISIBLE
                infoTextView.text = "Данные водительского удостоверения не были получены из сервиса \"Госуслуги\", пожалуйста, введите данные вручную"
                // The button text is set only in this branch. When hasEsiaData is true, it keeps
                // the text from the layout.
                requireView().findViewById<OmegaCenterIconButton>(R.id.editButton).setText(
                    if (drivingLicense?.isUpdated() == true) getString(R.string.edit_data) else "Ввести данные")
            }

            // The updated fields are filled even while hidden, so the group already shows current
            // values when it is made visible.
            editSerialNumber.findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            editSerialNumber.findViewById<EditText>(R.id.descriptionFirst).setText(drivingLicense?.updatedSeries)
            editSerialNumber.findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            editSerialNumber.findViewById<EditText>(R.id.descriptionSecond).setText(drivingLicense?.updatedNumber)

            editDate.findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            editDate.findViewById<EditText>(R.id.descriptionFirst).setText(drivingLicense?.updatedIssueDate)
            editDate.findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            editDate.findViewById<EditText>(R.id.descriptionSecond).setText(drivingLicense?.updatedExpiryDate)
        }

        // Titles are set at once, before the load completes; only the values wait for the
        // coroutine.
        editSerialNumber.findViewById<TextView>(R.id.titleFirst).setText(context?.getString(R.string.serial_text))
        editSerialNumber.findViewById<TextView>(R.id.titleSecond).setText(context?.getString(R.string.number_text))
        editDate.findViewById<TextView>(R.id.titleFirst).setText(context?.getString(R.string.date_of_issue))
        editDate.findViewById<TextView>(R.id.titleSecond).setText(context?.getString(R.string.validity))

        requireView().findViewById<OmegaCenterIconButton>(R.id.editButton).setOnClickListener(View.OnClickListener {
            // showNext picks which container the edit screen replaces this fragment in.
            val idContainer = if (showNext) R.id.detail_container else R.id.content_profile
            val editDriverLicenseFragment = EditDriverLicenseFragment.newInstance(item)
            // Makes this fragment the receiver of the edit screen's result through
            // onActivityResult with REQUEST_CODE.
            editDriverLicenseFragment.setTargetFragment(this@DriverLicenseFragment, REQUEST_CODE)
            val fragmentTransaction = fragmentManager?.beginTransaction()
            // addToBackStack lets Back return here, which recreates the view and runs the
            // repository load again in onViewCreated.
            fragmentTransaction?.replace(idContainer, editDriverLicenseFragment, "Редактирование данных")?.addToBackStack(null)?.commit()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a matching request code with RESULT_OK refreshes the views; a cancelled edit leaves
        // the screen as loaded. A screen that the system made anew and has not shown yet has no
        // views: it loads the saved license when it shows.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && ::infoTextView.isInitialized) {
            val extras: Bundle? = data?.extras
            // A safe cast, so a missing extra or a value of another type gives null. That takes
            // the else branch below and clears the updated fields.
            val dl = extras?.getSerializable("EditDriverLicenseFragment.data") as? DrivingLicense
            if (dl?.isUpdated() == true) {
                infoTextView.visibility = View.GONE
                secondHeader.visibility = View.VISIBLE
                editDate.visibility = View.VISIBLE
                editSerialNumber.visibility = View.VISIBLE
            } else {
                infoTextView.visibility = View.VISIBLE
                secondHeader.visibility = View.GONE
                editDate.visibility = View.GONE
                editSerialNumber.visibility = View.GONE
            }

            editSerialNumber.findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            editSerialNumber.findViewById<EditText>(R.id.descriptionFirst).setText(dl?.updatedSeries)
            editSerialNumber.findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            editSerialNumber.findViewById<EditText>(R.id.descriptionSecond).setText(dl?.updatedNumber)

            editDate.findViewById<EditText>(R.id.descriptionFirst).setEnabled(false)
            editDate.findViewById<EditText>(R.id.descriptionFirst).setText(dl?.updatedIssueDate)
            editDate.findViewById<EditText>(R.id.descriptionSecond).setEnabled(false)
            editDate.findViewById<EditText>(R.id.descriptionSecond).setText(dl?.updatedExpiryDate)
            // Logs the received series, which is not the updated series shown above.
            Log.i("###", dl?.series.toString())
        }
    }

    /**
     * Runs after onViewCreated, so requireView is valid. It uses profileActivity, which
     * onCreateView must already have set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(
            R.id.toolbarText
        ).setText(getString(R.string.driver_license_text))
        (activity as BaseActivity).attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(
            R.id.toolbar
        ))
        profileActivity.visibilityBottomNavigationBar(true)
    }

    override fun onDestroyView() {
        (activity as BaseActivity).attachToolbar(null)
        super.onDestroyView()
    }

}
