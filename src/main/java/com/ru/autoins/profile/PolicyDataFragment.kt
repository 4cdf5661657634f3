/*
 * Shows a read-only summary of one insurance policy and its vehicle, lets an authorized user
 * confirm it or open VehicleDataFragment to edit it, and then reports the policy id back to a
 * target fragment. newInstance puts the policy and display flags into plain fields. The lifecycle
 * then runs in order: onCreateView picks the layout, onActivityCreated attaches the toolbar,
 * onViewCreated wires the two buttons, and onResume refills every row from the policy each time
 * the screen comes back. On confirm, a main-thread coroutine checks that the policy is active and
 * stamps it with the current user, name and participant role. It then stores it as the first or
 * second participant's policy in the repositories, sends the id to the target fragment and pops
 * the back stack.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.accidents.IHideRightMenuFragment
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.Policy
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.PolicyRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.utility.Device
import com.ru.autoins.utility.getPolicyState
import com.ru.autoins.utility.getPolicyStatusUse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PolicyDataFragment : Fragment(), IHideRightMenuFragment {

    /**
     * Shared by onResume, which reads it, and the save coroutine, which changes this same object
     * (userId, policyName, isForFirstParticipant) before storing it. When it is null, every row is
     * blank and save does nothing.
     */
    private var policy: Policy? = null

    /**
     * Picks the save path: true writes only the serial and number into AccidentRepository for the
     * second participant, and false saves the policy itself. True also hides the name row.
     */
    private var isForSecondParticipant = false
    /**
     * Only read in onResume, where false hides the name row and both buttons, so the save and edit
     * listeners cannot be reached.
     */
    private var isUserAuthorized = false
    /**
     * Only matters on tablets, where true makes the edit screen replace detail_container instead
     * of the whole activity content.
     */
    private var showNext = false

    /**
     * Both texts are optional, and a null value hides the matching row in onResume.
     */
    private var requestDateTimeText: String? = null
    private var responseDateTimeText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The tablet layout is used only inside ProfileActivity, so a tablet hosting this fragment
        // elsewhere gets the phone layout.
        return inflater.inflate(
            if (Device.isTablet() && activity is ProfileActivity) R.layout.fragment_data_policy_tablet else R.layout.fragment_data_policy,
            container,
            false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is set through the included toolbarLayout, because both layouts nest
        // toolbarText and toolbar inside it.
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text = getString(R.string.policy_data_title)
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        val activity = this.activity as BaseActivity
        activity.attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(R.id.toolbar))
        val actionBar = activity.supportActionBar
        // Passing null makes the action bar use the theme's default up indicator.
        actionBar?.setHomeAsUpIndicator(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Pops the activity's top-level fragment manager. The `!!` throws if the fragment is
            // already detached when the item arrives.
            this.activity!!.supportFragmentManager.popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<OmegaCenterIconButton>(R.id.saveButton).setOnClickListener {
            // Read while the screen is there: the save goes on if the user leaves it meanwhile.
            val name = requireView().findViewById<View>(R.id.policyName).findViewById<EditText>(R.id.description).text.toString()
            GlobalScope.launch(Dispatchers.Main) {
                // With no policy the coroutine ends silently, so no dialog is shown, no result is
                // sent and the screen stays.
                policy ?: return@launch
                // The coroutine runs on Dispatchers.Main, so after this suspending call it resumes
                // on the main thread, where the field and view access below is allowed.
                val user = UserRepository.getCurrentUserAsync()
                // Both false and null from isActive() block the save. The dialog needs an
                // activity, and if the fragment is detached the coroutine just ends.
                if (policy?.isActive() != true) {
                    UniversalHelper.showAlertDialog(
                        activity ?: return@launch,
                        message = "Данный полис недействующий или его действие прекращено досрочно, его использование невозможно"
                    )
                    return@launch
                }

                // Only the first participant's policy is claimed by the current user. If there is
                // no current user, the userId already on the policy stays.
                if (!isForSecondParticipant)
                    user?.let { policy?.userId = it.userId }

                policy?.apply {
                    // An empty name is stored as it is. Only the title built below leaves it out.
                    this.policyName = name
                    this.isForFirstParticipant = !isForSecondParticipant
                }
                if (isForSecondParticipant) {
                    // On the second-participant path the policy is not saved through
                    // PolicyRepository, and only its serial and number reach AccidentRepository.
                    AccidentRepository.setSecondParticipantPolicySerial(policy!!.policySerialKey)
                    AccidentRepository.setSecondParticipantPolicyNumber(policy!!.policyNumberKey)
                } else {
                    PolicyRepository.savePolicyAsync(policy!!)
                    // Builds the first participant's title from the name and "serial number". For
                    // example, name "Work", serial "AB", number "1234567" gives "Work - AB
                    // 1234567". An empty or null name drops out, which gives "AB 1234567".
                    AccidentRepository.setFirstParticipantPolicyTitle(
                        arrayOf(
                            policy?.policyName.takeIf { it?.isNotEmpty() == true },
                            "${policy?.policySerialKey} ${policy?.policyNumberKey}"
                        ).filterNotNull()
                            .joinToString(" - ")
                    )
                }

                // передаём id полиса целевому фрагменту и возвращаемся назад
                targetFragment?.onActivityResult(
                    targetRequestCode, Activity.RESULT_OK,
                    Intent().apply {
                        // The receiver reads the id under POLICY_ID_DATA. With no target fragment
                        // set, nothing is delivered, but the pop below still runs.
                        putExtra(POLICY_ID_DATA, policy?.policyId)
                    }
                )
                // Uses this fragment's own manager, while the home item uses the activity's
                // supportFragmentManager. The two differ only when this fragment is nested.
                fragmentManager?.popBackStack()
            }
        }
        requireView().findViewById<OmegaCenterIconButton>(R.id.editButton).setOnClickListener {
            val contentId = if (Device.isTablet() && showNext) R.id.detail_container else android.R.id.content
            // Gets the same policy object, which may be null. Going back from that screen runs
            // onResume here again, and onResume re-reads every policy field.
            val fragment = VehicleDataFragment.newInstance(policy)

            // The transaction is added to the back stack, so Back returns to this summary instead
            // of leaving it.
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(contentId, fragment, fragment.javaClass.toString())
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each data row is an included layout with a title and a description EditText. Every row
        // below gets zero elevation and a disabled EditText, so the values are shown but cannot be
        // typed over.
        requireView().findViewById<View>(R.id.company).elevation = 0.0f
        requireView().findViewById<View>(R.id.company).findViewById<TextView>(R.id.title).text = getString(R.string.insurer_name)
        requireView().findViewById<View>(R.id.company).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.insurerName)
        }

        requireView().findViewById<View>(R.id.policiesData).elevation = 0.0f
        requireView().findViewById<View>(R.id.policiesData).findViewById<TextView>(R.id.titleFirst).text = getString(R.string.insurer_company)
        requireView().findViewById<View>(R.id.policiesData).findViewById<EditText>(R.id.descriptionFirst).apply {
            isEnabled = false
            setText(policy?.policySerialKey)
        }
        requireView().findViewById<View>(R.id.policiesData).findViewById<TextView>(R.id.titleSecond).text = getString(R.string.policy_number_key)
        requireView().findViewById<View>(R.id.policiesData).findViewById<EditText>(R.id.descriptionSecond).apply {
            isEnabled = false
            setText(policy?.policyNumberKey)
        }

        requireView().findViewById<View>(R.id.startData).elevation = 0.0f
        requireView().findViewById<View>(R.id.startData).findViewById<TextView>(R.id.title).text = getString(R.string.data_action_begin)
        requireView().findViewById<View>(R.id.startData).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.dateCreate)
        }

        // The first period row shows only when both ends are non-null. For example, begin "01.01"
        // with a null end hides the row entirely instead of showing half a range.
        val period1Beg = policy?.period1Beg
        val period1End = policy?.period1End
        requireView().findViewById<View>(R.id.firstPeriod).elevation = 0.0f
        requireView().findViewById<View>(R.id.firstPeriod).findViewById<TextView>(R.id.title).text = getString(R.string.first_period_begin)
        if (period1Beg != null) {
            if (period1End != null) {
                requireView().findViewById<View>(R.id.firstPeriod).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.firstPeriod).findViewById<EditText>(R.id.description).apply {
                    isEnabled = false
                    setText("$period1Beg - $period1End")
                }
            } else requireView().findViewById<View>(R.id.firstPeriod).visibility = View.GONE
        } else requireView().findViewById<View>(R.id.firstPeriod).visibility = View.GONE

        val period2Beg = policy?.period2Beg ?: ""
        val period2End = policy?.period2End ?: ""
        requireView().findViewById<View>(R.id.secondPeriod).elevation = 0.0f
        requireView().findViewById<View>(R.id.secondPeriod).findViewById<TextView>(R.id.title).text = getString(R.string.second_period_begin)
        // Visibility is decided on the raw policy fields, so the "" defaults above are never the
        // ones shown. Both ends are needed, as in the first period.
        if (policy?.period2Beg != null) {
            if (policy?.period2End != null) {
                requireView().findViewById<View>(R.id.secondPeriod).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.secondPeriod).findViewById<EditText>(R.id.description).apply {
                    isEnabled = false
                    setText("$period2Beg - $period2End")
                }
            } else requireView().findViewById<View>(R.id.secondPeriod).visibility = View.GONE
        } else requireView().findViewById<View>(R.id.secondPeriod).visibility = View.GONE


        val period3Beg = policy?.period3Beg ?: ""
        val period3End = policy?.period3End ?: ""
        requireView().findViewById<View>(R.id.thirdPeriod).elevation = 0.0f
        requireView().findViewById<View>(R.id.thirdPeriod).findViewById<TextView>(R.id.title).text = getString(R.string.third_period_begin)
        // The third period follows the same rule: a null begin or a null end hides the row.
        if (policy?.period3Beg != null) {
            if (policy?.period3End != null) {
                requireView().findViewById<View>(R.id.thirdPeriod).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.thirdPeriod).findViewById<EditText>(R.id.description).apply {
                    isEnabled = false
                    setText("$period3Beg - $period3End")
                }
            } else requireView().findViewById<View>(R.id.thirdPeriod).visibility = View.GONE
        } else requireView().findViewById<View>(R.id.thirdPeriod).visibility = View.GONE

        requireView().findViewById<View>(R.id.requestDT).elevation = 0.0f
        requireView().findViewById<View>(R.id.requestDT).findViewById<TextView>(R.id.title).text = "Дата и время запроса"
        // Only null hides the row, so an empty string still shows it with a blank value.
        requestDateTimeText?.let {
            requireView().findViewById<View>(R.id.requestDT).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.requestDT).findViewById<EditText>(R.id.description).apply {
                isEnabled = false
                setText(it)
            }
        } ?: run {
            requireView().findViewById<View>(R.id.requestDT).visibility = View.GONE
        }


        requireView().findViewById<View>(R.id.responseDT).elevation = 0.0f
        requireView().findViewById<View>(R.id.responseDT).findViewById<TextView>(R.id.title).text = "Дата и время ответа"
        // The response time uses the same null-only rule as the request time.
        responseDateTimeText?.let {
            requireView().findViewById<View>(R.id.responseDT).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.responseDT).findViewById<EditText>(R.id.description).apply {
                isEnabled = false
                setText(it)
            }
        } ?: run {
            requireView().findViewById<View>(R.id.responseDT).visibility = View.GONE
        }


        requireView().findViewById<TextView>(R.id.stateTextView).elevation = 0.0f
        // getPolicyState maps the code to an item that gives both the label resource and the text
        // colour. A null state hides the label.
        policy?.policyState?.let { policyStateCode ->
            requireView().findViewById<TextView>(R.id.stateTextView).visibility = View.VISIBLE
            val item = getPolicyState(policyStateCode)
            requireView().findViewById<TextView>(R.id.stateTextView).text = getString(item.titleRes)
            requireView().findViewById<TextView>(R.id.stateTextView).setTextColor(
                ContextCompat.getColor(requireContext(), item.color)
            )
        } ?: run {
            requireView().findViewById<TextView>(R.id.stateTextView).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.statusTextView).elevation = 0.0f
        // The usage status follows the same code-to-label-and-colour mapping through
        // getPolicyStatusUse, and a null code hides the label.
        policy?.policyStatusTUsе?.let { policyStatusUseCode ->
            requireView().findViewById<TextView>(R.id.statusTextView).visibility = View.VISIBLE
            val item = getPolicyStatusUse(policyStatusUseCode)
            requireView().findViewById<TextView>(R.id.statusTextView).text = getString(item.titleRes)
            requireView().findViewById<TextView>(R.id.statusTextView).setTextColor(
                ContextCompat.getColor(requireContext(), item.color)
            )
        } ?: run {
            requireView().findViewById<TextView>(R.id.statusTextView).visibility = View.GONE
        }

        requireView().findViewById<View>(R.id.markCar).elevation = 0.0f
        requireView().findViewById<View>(R.id.markCar).findViewById<TextView>(R.id.title).text = getString(R.string.mark_car)
        requireView().findViewById<View>(R.id.markCar).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.markCar)
        }

        requireView().findViewById<View>(R.id.modelCar).elevation = 0.0f
        requireView().findViewById<View>(R.id.modelCar).findViewById<TextView>(R.id.title).text = getString(R.string.model_car)
        requireView().findViewById<View>(R.id.modelCar).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.modelCar)
        }

        requireView().findViewById<View>(R.id.vin).elevation = 0.0f
        requireView().findViewById<View>(R.id.vin).findViewById<TextView>(R.id.title).text = getString(R.string.vin)
        requireView().findViewById<View>(R.id.vin).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            // A null VIN is shown as "-", but an empty string stays blank. The same applies to the
            // body, chassis and plate rows below.
            setText(policy?.vin ?: "-")
        }
        Log.i("###", requireView().findViewById<View>(R.id.vin).findViewById<EditText>(R.id.description).text.toString())

        requireView().findViewById<View>(R.id.bodyNUmber).elevation = 0.0f
        requireView().findViewById<View>(R.id.bodyNUmber).findViewById<TextView>(R.id.title).text = getString(R.string.body_number)
        requireView().findViewById<View>(R.id.bodyNUmber).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.bodyNumber ?: "-")
        }

        requireView().findViewById<View>(R.id.chassisNumber).elevation = 0.0f
        requireView().findViewById<View>(R.id.chassisNumber).findViewById<TextView>(R.id.title).text = getString(R.string.chassis_number)
        requireView().findViewById<View>(R.id.chassisNumber).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.chassisNumber ?: "-")
        }

        requireView().findViewById<View>(R.id.governmentNumber).elevation = 0.0f
        requireView().findViewById<View>(R.id.governmentNumber).findViewById<TextView>(R.id.title).text = getString(R.string.government_number)
        requireView().findViewById<View>(R.id.governmentNumber).findViewById<EditText>(R.id.description).apply {
            isEnabled = false
            setText(policy?.licensePlate ?: "-")
        }

        requireView().findViewById<View>(R.id.policyName).findViewById<TextView>(R.id.title).text = getString(R.string.policies_name)
        // Only the hint is set here and the text is left alone, so a name the user has typed
        // survives later calls to onResume.
        requireView().findViewById<View>(R.id.policyName).findViewById<EditText>(R.id.description).apply {
            hint = getString(R.string.enter_policy_name)
        }
        requireView().findViewById<OmegaCenterIconButton>(R.id.saveButton).text = "Все верно"


        // The name row is shown only to an authorized first participant. The save listener reads
        // the field either way.
        requireView().findViewById<View>(R.id.policyName).visibility = if (!isForSecondParticipant && isUserAuthorized) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Edit and save are always shown or hidden together, both based only on authorization.
        if (isUserAuthorized) {
            requireView().findViewById<OmegaCenterIconButton>(R.id.editButton).visibility = View.VISIBLE
            requireView().findViewById<OmegaCenterIconButton>(R.id.saveButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<OmegaCenterIconButton>(R.id.editButton).visibility = View.GONE
            requireView().findViewById<OmegaCenterIconButton>(R.id.saveButton).visibility = View.GONE
        }
    }



    companion object {

        /**
         * The Intent extra key that the save listener uses for the policy id in its result to the
         * target fragment.
         */
        const val POLICY_ID_DATA = "policyIdDataKey"


        fun newInstance(
            policy: Policy?,
            isForSecondParticipant: Boolean = false,
            isUserAuthorized: Boolean = false,
            showNext: Boolean = false,
            requestDateTimeText: String? = null,
            responseDateTimeText: String? = null
        ): PolicyDataFragment {
            // The arguments Bundle stays empty, and every value lives only in the fields set here.
            // Defaults give a first-participant, unauthorized view with no request or response
            // times.
            return PolicyDataFragment().apply {
                arguments = Bundle()
                this.policy = policy
                this.isForSecondParticipant = isForSecondParticipant
                this.isUserAuthorized = isUserAuthorized
                this.showNext = showNext
                this.requestDateTimeText = requestDateTimeText
                this.responseDateTimeText = responseDateTimeText
            }
        }
    }
}
