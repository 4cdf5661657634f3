/*
 * Runs the accident-form step where each participant's vehicle type and ОСАГО policy are chosen
 * and the first participant's driving licence is shown. Spinner listeners turn a choice into a
 * type code or policy id. Type codes go through property setters to the imported apply functions,
 * and policy ids go into AccidentRepository. onResume and fetchPoliciesAndUpdate read the
 * repository back into the spinners. Adding a policy opens NewPolicyFragment as a target fragment,
 * and its result comes back in onActivityResult to refresh the first participant's spinner or the
 * second participant's card.
 */
package com.ru.autoins.accidents

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.R
import com.ru.autoins.accidents.updateFirstParticipantVehicleType as applyFirstParticipantVehicleType
import com.ru.autoins.accidents.updateSecondParticipantVehicleType as applySecondParticipantVehicleType
import com.ru.autoins.adapters.BaseSpinnerAdapter
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.model.Policy
import com.ru.autoins.profile.NewPolicyFragment
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.DrivingLicenseRepository
import com.ru.autoins.repository.PolicyRepository
import com.ru.autoins.repository.UserRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PolicesFragment: Fragment(), IOnNavigatePrevious {

    /**
     * Set in onActivityCreated from the host activity; reading it before then throws because it is
     * lateinit.
     */
    internal lateinit var accidentActivity: AccidentActivity

    private lateinit var firstParticipantSection: LinearLayout
    private lateinit var secondParticipantSection: LinearLayout

    private lateinit var firstTransportType: View //Тип ТС первого участника
    private lateinit var firstTransportTypeSpinner: Spinner
    private lateinit var firstTransportTypeAdapter: BaseSpinnerAdapter
    private lateinit var firstPolicyItem: View //ОСАГО первого участника
    private lateinit var firstPolicyItemSpinner: Spinner
    private lateinit var firstPolicyItemAdapter: BaseSpinnerAdapter

    private lateinit var secondTransportType: View //Тип второго ТС
    private lateinit var secondTransportTypeSpinner: Spinner
    private lateinit var secondTransportTypeAdapter: BaseSpinnerAdapter

    /**
     * Type code of the first participant, "1" or "2", taken from the spinner position. The setter
     * forwards only non-null values, so setting it to null triggers nothing.
     */
    private var firstParticipantVehicleType: String? = null
        set(value) {
            field = value
            value?.let { updateFirstParticipantVehicleType(value) }
        }
    /**
     * Same rule as the first participant; only a non-null code reaches
     * updateSecondParticipantVehicleType.
     */
    private var secondParticipantVehicleType: String? = null
        set(value) {
            field = value
            value?.let { updateSecondParticipantVehicleType(value) }
        }

    private lateinit var nextStepButton: OmegaCenterIconButton

    /**
     * Assigned by newInstance and kept only in fields, not in the arguments bundle. They must be
     * set before the next button or back navigation is used.
     */
    internal lateinit var onNextStep: () -> Unit
    internal lateinit var onPrevStep: () -> Unit

    /**
     * Full list from PolicyRepository, set only by fetchPoliciesAndUpdate. The first policy
     * spinner's listener filters it again to map positions back to policies.
     */
    private lateinit var policies: List<Policy>

    /**
     * Back navigation is handed to the callback supplied in newInstance (or by AccidentActivity to
     * a restored fragment).
     */
    override fun onPrev() = onPrevStep()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text =
            getString(
                R.string.polices_app_bar_title
            )
        // Hard cast: the fragment works only inside AccidentActivity and throws ClassCastException
        // anywhere else.
        accidentActivity = activity as AccidentActivity
        accidentActivity.attachToolbar(
            requireView().findViewById<View>(R.id.toolbarLayout)
                .findViewById<Toolbar>(R.id.toolbar)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_polices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firstParticipantSection = view.findViewById<LinearLayout>(R.id.firstParticipantSection)
        secondParticipantSection = view.findViewById<LinearLayout>(R.id.secondParticipantSection)

        //Первый участник
        firstTransportType = firstParticipantSection.findViewById(R.id.transportTypeItem)
        firstTransportTypeSpinner = firstTransportType.findViewById(R.id.spinner)
        firstPolicyItem = firstParticipantSection.findViewById(R.id.policyItem)
        firstPolicyItemSpinner = requireView().findViewById<View>(R.id.policyItem).findViewById(R.id.spinner)
        //Второй участник
        secondTransportType = secondParticipantSection.findViewById(R.id.transportTypeItem)
        secondTransportTypeSpinner = secondTransportType.findViewById<Spinner>(R.id.spinner)
        nextStepButton = view.findViewById<OmegaCenterIconButton>(R.id.nextStepButton)

        firstParticipantSection.findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.spinner_card_title_text).text = "Тип транспортного средства"
        val firstTransportTypeItems= listOf("Легковой автомобиль", "Иное транспортное средство")
        firstTransportTypeAdapter = BaseSpinnerAdapter(context!!, "Выберите тип ТС", firstTransportTypeItems)
        firstTransportTypeSpinner.adapter = firstTransportTypeAdapter
        firstTransportTypeSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the hint row, so it never sets a type. Position 1 becomes "1" and
                // position 2 becomes "2", the same codes
                // refreshFirstParticipantVehicleTypeSelection maps back to labels.
                if(position > 0){
                    // Assigning runs the property setter, which launches
                    // applyFirstParticipantVehicleType.
                    firstParticipantVehicleType = position.toString()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        firstParticipantSection.findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.spinner_card_title_text).text = "Полис ОСАГО"
        firstPolicyItemAdapter = BaseSpinnerAdapter(context!!, "Выберите полис", listOf(), "Новый полис")
        firstPolicyItemSpinner.adapter = firstPolicyItemAdapter
        firstPolicyItemSpinner.isSelected = false
        // Starts on the hint row; false for animate makes the jump instant.
        firstPolicyItemSpinner.setSelection(0, false)
        // The three spinners share one id, so a turned phone would give this one another's saved
        // position ("Новый полис" opened unasked); its choice comes back from AccidentRepository.
        firstPolicyItemSpinner.isSaveFromParentEnabled = false
        firstPolicyItemSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Only rows strictly between the hint and the final "Новый полис" row are
                // policies. With a count of 5, positions 1 to 3 pick a policy, 4 opens a new one
                // and 0 does nothing.
                if(position > 0
                    &&
                    position < firstParticipantSection.findViewById<View>(R.id.policyItem)
                        .findViewById<AppCompatSpinner>(R.id.spinner).adapter.count - 1
                ){
                    // This must use the same isActive filter, in the same order, that
                    // fetchPoliciesAndUpdate used to build the rows, or a position would point at
                    // the wrong policy.
                    val policies = this@PolicesFragment.policies.filter { it.isActive() }

                    // The rows are the active policies; the spinner position is shifted by one for
                    // the hint row, so position 1 maps to index 0 of that list.
                    val selectedPolicy = policies[position - 1]
                    // A policy that cannot be used yet is refused. The dialog shows its start
                    // date, the spinner returns to the hint, and the repository keeps its previous
                    // id.
                    if(!selectedPolicy.isAvailableForAccidentRegistration()){
                        UniversalHelper.showAlertDialog(activity!!, message = "Невозможно указать данный полис, т.к. его дата начала действия не наступила: ${selectedPolicy.dateActionBeg}.")

                        parent?.setSelection(0)
                        return
                    }

                    // Stores the choice with an empty callback; the title is updated separately
                    // just below.
                    AccidentRepository.setFirstParticipantPolicyId(selectedPolicy.policyId){}

                    GlobalScope.launch(Dispatchers.Main) {
                        updateFirstParticipantPolicyTitle(selectedPolicy)
                    }

                }
                // The last item of the spinner is "Новый полис"
                if(position == firstParticipantSection.findViewById<View>(R.id.policyItem)
                        .findViewById<AppCompatSpinner>(R.id.spinner).adapter.count - 1){
                    // Opens NewPolicyFragment for participant 1; addNewPolicy first moves this
                    // spinner back to the hint.
                    addNewPolicy(1, true)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // The licence card starts with an add prompt and no arrow. The coroutine at the end of
        // this method replaces the prompt with series and number once a licence is found.
        firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).findViewById<TextView>(R.id.card_title_text).text = "Данные водительского удостоверения"
        firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).findViewById<TextView>(R.id.card_subtitle_text).text = "Добавить данные ВУ"
        firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).findViewById<ImageView>(R.id.arrow).visibility = View.INVISIBLE
        // Each tap launches openEditDriverLicense in a main-thread coroutine under GlobalScope.
        firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).setOnClickListener{
            GlobalScope.launch(Dispatchers.Main) {
                openEditDriverLicense()
            }
        }

        //Второй участник
        secondParticipantSection.findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.spinner_card_title_text).text = "Тип транспортного средства"
        val secondTransportTypeItems = listOf("Легковой автомобиль", "Иное транспортное средство")
        secondTransportTypeAdapter = BaseSpinnerAdapter(context!!, "Выберите тип ТС", secondTransportTypeItems)
        secondTransportTypeSpinner.adapter = secondTransportTypeAdapter
        secondTransportTypeSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if(position > 0){
                    // Same position-to-code rule as the first participant; the setter launches
                    // applySecondParticipantVehicleType.
                    secondParticipantVehicleType = position.toString()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The second participant has no policy spinner. Its policy is a plain card titled through
        // card_title_text, which refreshSecondParticipantPolicyState shows or hides.
        secondParticipantSection.findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.card_title_text).text = "Полис ОСАГО"
        secondParticipantSection.findViewById<View>(R.id.policyItem).findViewById<ImageView>(R.id.arrow).visibility = View.INVISIBLE
        refreshSecondParticipantPolicyState()

        // Opens NewPolicyFragment for participant 2; the chosen policy arrives in onActivityResult
        // and fills the card.
        requireView().findViewById<OmegaCenterIconButton>(R.id.addPolicyButton).setOnClickListener {
            addNewPolicy(2, true)
        }
        nextStepButton.setOnClickListener { onNextStep() }
        // This local name shadows the field. It reads the adapter back from the first section's
        // policy spinner so the loaded policies go into that spinner.
        val firstPolicyItemAdapter =
            firstParticipantSection.findViewById<View>(R.id.policyItem).findViewById<AppCompatSpinner>(R.id.spinner).adapter as BaseSpinnerAdapter
        fetchPoliciesAndUpdate(firstPolicyItemAdapter)
        // Runs in the view's lifecycle scope, so it stops with the view. Edited series and number
        // win over the originals. For example, updated series "12 34" with no updated number and
        // original number "567890" shows "12 34 567890". The subtitle changes only when both parts
        // exist.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val user = UserRepository.getCurrentUserAsync()
            val drivingLicense = DrivingLicenseRepository.getDrivingLicenseForUserAsync(user?.userId)
            val series = drivingLicense?.updatedSeries ?: drivingLicense?.series
            val number = drivingLicense?.updatedNumber ?: drivingLicense?.number
            if(series != null && number != null) {
                firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).findViewById<TextView>(R.id.card_subtitle_text).text = "$series $number"
            }
        }
    }

    /**
     * The repository keeps the type codes across fragment recreation, so each resume puts both
     * transport spinners back on the stored choice.
     */
    override fun onResume() {
        super.onResume()
        refreshFirstParticipantVehicleTypeSelection()
        refreshSecondParticipantVehicleTypeSelection()
    }

    /**
     * Maps the stored code to its label and selects the row with that label. "1" selects the car
     * row, "2" the other-vehicle row, and null or any other value the hint row.
     */
    internal fun refreshFirstParticipantVehicleTypeSelection(){
        val firstParticipantVehicleType = AccidentRepository.firstParticipantVehicleType
        val transportType = if (firstParticipantVehicleType == "1") {
            "Легковой автомобиль"
        } else if (firstParticipantVehicleType == "2") {
            "Иное транспортное средство"
        } else {
            "Выберите тип ТС"
        }
        firstTransportTypeSpinner.setSelection(firstTransportTypeAdapter.getPosition(transportType))
    }

    /**
     * Same mapping as for the first participant, read from
     * AccidentRepository.secondParticipantVehicleType.
     */
    internal fun refreshSecondParticipantVehicleTypeSelection(){
        val secondParticipantVehicleType = AccidentRepository.secondParticipantVehicleType
        val transportType = if(secondParticipantVehicleType == "1"){
            "Легковой автомобиль"
        } else if(secondParticipantVehicleType == "2") {
            "Иное транспортное средство"
        } else {
            "Выберите тип ТС"
        }
        secondTransportTypeSpinner.setSelection(secondTransportTypeAdapter.getPosition(transportType))
    }


    /**
     * Runs on the main dispatcher through GlobalScope, so the call is not cancelled when this
     * fragment's view is destroyed.
     */
    private fun updateFirstParticipantVehicleType(type: String){
        GlobalScope.launch(Dispatchers.Main) {
            applyFirstParticipantVehicleType(type)
        }
    }

    /**
     * Same pattern as the first participant, calling applySecondParticipantVehicleType.
     */
    private fun updateSecondParticipantVehicleType(type: String){
        GlobalScope.launch(Dispatchers.Main) {
            applySecondParticipantVehicleType(type)
        }
    }

    /**
     * Only shows a Yes/No warning that changing the type removes that vehicle's damaged-part
     * photos. What happens on each answer is left to the callbacks passed in.
     */
    fun askAboutPhotoRemovalWhenTypeChanged(
        positiveClick: (() -> Unit),
        negativeClick: (() -> Unit)
    ){
        UniversalHelper.showAlertDialog(
            activity!!,
            positive = "Да",
            negative = "Нет",
            message = "При смене типа ТС будут удалены фото поврежденных деталей данного ТС. Изменить тип ТС?",
            positiveClick = positiveClick,
            negativeClick = negativeClick
        )
    }

    /**
     * Passes section unchanged to deleteDamagedPhotoAsync in a main-thread coroutine under
     * GlobalScope, and returns before the deletion finishes.
     */
    fun deleteParticipantDamagedPhotos(section: Int){
        GlobalScope.launch(Dispatchers.Main) {
            deleteDamagedPhotoAsync(section)
        }

    }

    /**
     * forParticipantNumber selects which participant the new policy is for. isUserAuthorized is
     * passed straight through to NewPolicyFragment.
     */
    private fun addNewPolicy(forParticipantNumber: Int, isUserAuthorized: Boolean){

        // Resetting participant 1's spinner to the hint keeps the "Новый полис" row from staying
        // selected. Picking it again then counts as a new selection and fires the listener.
        if(forParticipantNumber == 1) {
            firstPolicyItemSpinner.isSelected = false
            firstPolicyItemSpinner.setSelection(0, false)
        }


        val newPoliceFragment = NewPolicyFragment.newInstance(
            forParticipantNumber,
            isUserAuthorized
        )

        // The target fragment and REQUEST_CODE route NewPolicyFragment's result to
        // onActivityResult below.
        newPoliceFragment.setTargetFragment(this, REQUEST_CODE)

        (activity as? AccidentActivity)?.addFragmentToBackStack(newPoliceFragment)
    }

    /**
     * Shows either the policy card or the add button, never both, depending on whether
     * AccidentRepository holds a second policy id.
     */
    private fun refreshSecondParticipantPolicyState(){
        val secondParticipantPolicy = AccidentRepository.secondParticipantPolicyId
        val isExist = secondParticipantPolicy != null
        secondParticipantSection.findViewById<View>(R.id.policyItem).visibility = if(isExist) View.VISIBLE else View.GONE
        view?.findViewById<OmegaCenterIconButton>(R.id.addPolicyButton)?.visibility = if(isExist) View.GONE else View.VISIBLE

        // The subtitle comes from the stored serial and number. Tapping the card reopens
        // NewPolicyFragment for participant 2 so the policy can be replaced.
        GlobalScope.launch(Dispatchers.Main){
            secondParticipantSection.findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.card_subtitle_text).text = "${AccidentRepository.secondParticipantPolicySerial} ${AccidentRepository.secondParticipantPolicyNumber}"
            secondParticipantSection.findViewById<View>(R.id.policyItem).setOnClickListener {
                addNewPolicy(2, true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only this fragment's request with RESULT_OK; a cancelled result leaves the
        // repository unchanged.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
            val policyId = data?.getStringExtra("policyIdDataKey")

            // A result flagged "first" sets participant 1's policy, storing a missing id as an
            // empty string. It then reloads the spinner so the new policy appears and is selected,
            // and the return skips the licence handling below.
            if(data?.getBooleanExtra("first", false) == true){
                AccidentRepository.setFirstParticipantPolicyId(policyId ?: ""){
                    val firstPolicyItemAdapter = firstParticipantSection.findViewById<View>(R.id.policyItem).findViewById<AppCompatSpinner>(R.id.spinner).adapter as BaseSpinnerAdapter
                    fetchPoliciesAndUpdate(firstPolicyItemAdapter)
                }
                return
            } else {
                // Any other result sets participant 2's policy only when an id came back. The card
                // refresh is posted to the UI thread from the repository callback.
                if(policyId != null){
                    AccidentRepository.setSecondParticipantPolicyId(policyId) {
                        activity?.runOnUiThread { refreshSecondParticipantPolicyState() }
                    }
                }

            }
            // The same result may carry an edited licence. As in onViewCreated, updated series and
            // number take precedence, and the subtitle changes only when both exist.
            val drivingLicense = data?.extras?.getSerializable("EditDriverLicenseFragment.data") as? DrivingLicense
            drivingLicense?.let {
                val series = drivingLicense.updatedSeries ?: drivingLicense.series
                val number = drivingLicense.updatedNumber ?: drivingLicense.number
                if(series != null && number != null) {
                    firstParticipantSection.findViewById<View>(R.id.driverLicenseItem).findViewById<TextView>(R.id.card_subtitle_text).text = "$series $number"
                }
            }
        }
    }

    /**
     * Reloads all policies, keeps the active ones as rows, then reselects the repository's
     * first-participant policy by its title. A null answer from the repository becomes an empty
     * list, so the adapter is cleared and no policies are added.
     */
    private fun fetchPoliciesAndUpdate(spinnerAdapter: BaseSpinnerAdapter){
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){
            policies = PolicyRepository.getPoliciesAsync(true) ?: listOf()

            val activePolicies = policies.filter { item ->
                item.isActive()
            }

            val policiesTitles: MutableList<String> = mutableListOf()
            activePolicies.forEach {
                // Row title format: name "A", serial "B" and number "C" give "A - B C". The title
                // built for reselection below must match it exactly, or getPosition will not find
                // the row.
                policiesTitles.add("${it.policyName} - ${it.policySerialKey} ${it.policyNumberKey}")
            }

            spinnerAdapter.apply {
                clear()
                addAll(policiesTitles)
            }

            val firstPolicyId = AccidentRepository.firstParticipantPolicyId
            firstPolicyId?.let {
                // The stored policy is fetched again by id instead of being looked up in the
                // loaded list, and it is matched to a row only through its title.
                val activePolicy = PolicyRepository.getPolicyAsync(it)
                activePolicy?.let {
                    val title = "${it.policyName} - ${it.policySerialKey} ${it.policyNumberKey}"
                    firstPolicyItemSpinner.setSelection(spinnerAdapter.getPosition(title))
                }
            }
        }


    }

    companion object {

        /**
         * Any value works as long as addNewPolicy and onActivityResult use this same constant.
         */
        const val REQUEST_CODE = 1886

        /**
         * The arguments bundle stays empty. Both callbacks go straight into lateinit fields, so
         * the system does not restore them with the fragment.
         */
        fun newInstance(
            next: () -> Unit,
            prev: () -> Unit
        ): PolicesFragment {
            val f = PolicesFragment()
            val args = Bundle()
            f.arguments = args
            f.onNextStep = next
            f.onPrevStep = prev
            return f
        }
    }

    /**
     * Empties the three adapters when the view goes away; onViewCreated builds new ones the next
     * time the view is created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        firstPolicyItemAdapter.clear()
        firstTransportTypeAdapter.clear()
        secondTransportTypeAdapter.clear()
    }

    /**
     * Enabled only when both type properties have been set by this fragment's spinners. It checks
     * the local properties, not AccidentRepository, so it must be called again after a type
     * changes.
     */
    fun refreshNextStepButton(){
        nextStepButton.isEnabled = (firstParticipantVehicleType != null && secondParticipantVehicleType != null)
    }

}
