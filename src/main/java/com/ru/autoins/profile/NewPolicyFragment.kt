/*
 * A policy lookup screen: the user picks a serial from a spinner loaded by ApiService and types a
 * 10-digit number, or scans a QR code, and the pair is checked on the server. onViewCreated wires
 * the views, restores the spinner from the in-memory bundle that onDestroyView saved, and starts
 * loadPolicySerials. The setters of selectedSerial and enteredNumber recompute whether the check
 * button is enabled. A click or a scan result runs checkPolicyAsync, which leads to
 * checkPolicyResult (opens PolicyDataFragment) or showPolicyNotFound. The result
 * PolicyDataFragment returns under REQUEST_CODE comes back to onActivityResult, which forwards it
 * or pops the back stack depending on forParticipantNumber.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.google.zxing.integration.android.IntentIntegrator
import com.instacart.library.truetime.TrueTime
import com.kaopiz.kprogresshud.KProgressHUD
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.CheckNewPolicyActivity
import com.ru.autoins.R
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.accidents.IHideRightMenuFragment
import com.ru.autoins.adapters.BaseSpinnerAdapter
import com.ru.autoins.api.ApiService
import com.ru.autoins.helpers.changeStateButton
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.Policy
import com.ru.autoins.utility.Device
import com.ru.autoins.utility.Result

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NewPolicyFragment: androidx.fragment.app.Fragment(), IHideRightMenuFragment {
    private lateinit var policySerialSpinner: Spinner
    private lateinit var policySerialAdapter: BaseSpinnerAdapter
    private lateinit var policySerial: LinearLayout
    private lateinit var policyNumber: View

    /**
     * Null until a real serial is picked, because the listener ignores the placeholder row. Each
     * assignment re-runs updateCheckButtonState, which calls requireView, so it must only be set
     * while the view exists.
     */
    private var selectedSerial: String? = null
        set(value) {
            field = value
            updateCheckButtonState()
        }

    /**
     * Set on every keystroke. Cleared text gives an empty string, not null, so the length rule in
     * updateCheckButtonState is what keeps the button off.
     */
    private var enteredNumber: String? = null
        set(value) {
            field = value
            updateCheckButtonState()
        }

    /**
     * Together with isUserAuthorized and forParticipantNumber, set only by newInstance and passed
     * on to PolicyDataFragment. On tablets showNext also selects the detail container.
     */
    private var showNext = false
    private var isUserAuthorized = false
    /**
     * Taken from TrueTime at the start of each check and handed, formatted, to PolicyDataFragment
     * as the request time.
     */
    private var requestDate: Date? = null

    /**
     * Null means a standalone lookup. 1 and 2 mean the result is forwarded to the target fragment,
     * and any non-null value adds the accident-registration date check. Only 2 sets the boolean
     * flag passed to PolicyDataFragment.
     */
    private var forParticipantNumber: Int? = null

    /**
     * The host must be a BaseActivity or the cast throws. Passing null to setHomeAsUpIndicator
     * falls back to the theme's default up icon.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text = getString(
            R.string.new_policy_title)
        (this.activity as BaseActivity).attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout).findViewById(R.id.toolbar))
        (this.activity as BaseActivity).supportActionBar?.setHomeAsUpIndicator(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the toolbar's home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_policy, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        policySerial = view.findViewById(R.id.policySerial)
        policyNumber = view.findViewById(R.id.policyNumber)

        policySerialTitle = policySerial.findViewById(R.id.spinner_card_title_text)
        policyNumberTitle = policyNumber.findViewById(R.id.title)

        policySerialSpinner = policySerial.findViewById(R.id.spinner)

        policySerialTitle.text = getString(R.string.policy_serial)
        // The adapter starts empty and the policySerials setter fills it. This must happen before
        // the restore below, because that setter writes into the adapter.
        policySerialAdapter = BaseSpinnerAdapter(context!!, "Выберите серию", emptyList())
        policySerialSpinner.adapter = policySerialAdapter

        (state)?.let {
            it.getStringArrayList(KEY_SERIAL_ITEMS)?.let {
                policySerials = it
            }
        }
        (state)?.let { policySerialSpinner.setSelection(it.getInt(KEY_SERIAL_ITEM_POSITION)) }

        policySerialSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Row 0 is the placeholder, so row n maps to policySerials[n - 1]. For example,
                // row 3 selects policySerials[2].
                if (position <= 0) return
                selectedSerial = policySerials[position - 1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Always refetches, even when the list was just restored. On success the saved position is
        // applied again.
        loadPolicySerials()

        val editable = policyNumber.findViewById<EditText>(R.id.description).text

        if (editable.isEmpty()) {
            requireView().findViewById<OmegaCenterIconButton>(R.id.checkPolicy).isEnabled = false
        }
        
        policyNumberTitle.text = getString(R.string.policy_number)
        policyNumber.findViewById<EditText>(R.id.description).hint = getString(R.string.enter_policy_number)
        // Numeric keyboard plus a 10-character cap match the exact length required in
        // updateCheckButtonState.
        policyNumber.findViewById<EditText>(R.id.description).setRawInputType(InputType.TYPE_CLASS_NUMBER)
        policyNumber.findViewById<EditText>(R.id.description).filters = arrayOf(InputFilter.LengthFilter(10))

        policyNumber.findViewById<EditText>(R.id.description).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                enteredNumber = s.toString()
            }
            
            override fun afterTextChanged(s: Editable?) { }
            
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        })

        requireView().findViewById<OmegaCenterIconButton>(R.id.checkPolicy).changeStateButton(policyNumber.findViewById<EditText>(R.id.description), 10, null, null)

        // Forces the button off after the helper call so it starts disabled. Only the two field
        // setters turn it back on.
        requireView().findViewById<OmegaCenterIconButton>(R.id.checkPolicy).isEnabled = false

        requireView().findViewById<OmegaCenterIconButton>(R.id.checkPolicy).setOnClickListener {
            // Fallback for a null serial or number. A not-found toast is shown instead of a
            // request.
            if (selectedSerial == null || enteredNumber == null) {
                Toast.makeText(activity,  "Такого полиса не существует", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // GlobalScope is not tied to the view, so checkPolicyAsync may finish after the user
            // leaves. For that reason its dialogs check activity for null.
            GlobalScope.launch(Dispatchers.Main) {
                checkPolicyAsync(selectedSerial!!, enteredNumber!!, false)
            }
        }

        requireView().findViewById<OmegaCenterIconButton>(R.id.scanQR).setOnClickListener {
            onQrScanClick()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity!!.supportFragmentManager.popBackStack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateCheckButtonState() {
        // Both parts are needed. With a serial chosen, "12345" leaves the button disabled, and
        // "0123456789" enables it.
        requireView().findViewById<OmegaCenterIconButton>(R.id.checkPolicy).isEnabled =
            selectedSerial != null && enteredNumber?.length == 10
    }

    private lateinit var policySerialTitle: TextView
    private lateinit var policyNumberTitle: TextView

    private var policySerials = emptyList<String>()
        /**
         * Replacing the list clears and refills the adapter, which can reset the spinner
         * selection. loadPolicySerials therefore re-applies the saved position afterwards.
         */
        private set(value) {
            field = value
            policySerialAdapter.clear()
            policySerialAdapter.addAll(value.toMutableList())
        }

    /**
     * An in-memory copy of the spinner list and position, written in onDestroyView. It is kept
     * only while this fragment instance lives and is separate from savedInstanceState.
     */
    private var state: Bundle? = null

    /**
     * Runs in the view lifecycle scope, so destroying the view cancels it. A non-cancellable
     * spinner blocks the UI until the server answers. A Failure result and a thrown exception both
     * show a retry/cancel dialog: retry calls this method again, and cancel calls closeScreen.
     */
    fun loadPolicySerials() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            val hud = KProgressHUD.create(activity!!)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .show()
            try {
                when (val result = ApiService.getPolicySerialsAsync()) {
                    is Result.Success -> {

                        hud.dismiss()

                        policySerials = result.data
                        // Restores the position the user had before leaving, now that the adapter
                        // holds the rows again.
                        state?.let { policySerialSpinner.setSelection(it.getInt(KEY_SERIAL_ITEM_POSITION)) }
                    }
                    is Result.Failure -> {
                        hud.dismiss()

                        UniversalHelper.showAlertDialog(activity!!, positive = "Повторить", negative = "Отмена", message = "Сервер недоступен, не отвечает или отвечает с ошибкой. Проверьте своё интернет подключение и попробуйте снова", positiveClick = {
                            loadPolicySerials()
                        }, negativeClick = {
                            closeScreen()
                        })
                    }
                }
            }
            catch (ex: Exception) {
                hud.dismiss()

                // Leaving the screen cancels the load and lands here too: without the screen no dialog.
                UniversalHelper.showAlertDialog(activity ?: return@launch, positive = "Повторить", negative = "Отмена", message = "Сервер недоступен, не отвечает или отвечает с ошибкой. Проверьте своё интернет подключение и попробуйте снова", positiveClick = {
                    loadPolicySerials()
                }, negativeClick = {
                    closeScreen()
                })
            }
        }
    }

    /**
     * Finishes the whole activity when the screen is hosted by CheckNewPolicyActivity. Otherwise
     * it only pops this fragment's back stack entry.
     */
    private fun closeScreen() {
        if (activity is CheckNewPolicyActivity) {
            activity!!.finish()
        }
        else {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Rejects a policy that is not active in every mode. When picking for an accident participant,
     * it also rejects a policy whose start date makes it unavailable for accident registration,
     * quoting dateActionBeg. Otherwise it opens PolicyDataFragment with this fragment as target
     * under REQUEST_CODE, so that fragment's result returns to onActivityResult here.
     */
    private fun checkPolicyResult(policyInfo: Policy?) {
        activity?.runOnUiThread {
            if (forParticipantNumber != null) {
                if (policyInfo != null && !policyInfo.isActive()) {
                    UniversalHelper.showAlertDialog(activity!!, message = "Данный полис недействующий или его действие прекращено досрочно, его использование невозможно")
                    return@runOnUiThread
                }
                else if (policyInfo != null && !policyInfo.isAvailableForAccidentRegistration()) {
                    UniversalHelper.showAlertDialog(activity!!, message = "Невозможно указать данный полис, т.к. его дата начала действия не наступила: ${policyInfo.dateActionBeg}.")
                    return@runOnUiThread
                }
            }
            else if (policyInfo != null && !policyInfo.isActive()) {
                UniversalHelper.showAlertDialog(activity!!, message = "Данный полис недействующий или его действие прекращено досрочно, его использование невозможно")
                return@runOnUiThread
            }

            // For example, a tablet with showNext true goes to detail_container. A phone, or
            // showNext false, replaces the whole content area.
            val containerId = if (Device.isTablet() &&  showNext) R.id.detail_container else android.R.id.content

            val formattedRequestDate = requestDate?.let { DateFormatter.formatTimeDate(it) }
            val insertDateTime = TrueTime.now()
            val formattedInsertDate = DateFormatter.formatTimeDate(insertDateTime)

            val policyFragment = PolicyDataFragment.newInstance(policyInfo, forParticipantNumber == 2, (isUserAuthorized), showNext, formattedRequestDate, formattedInsertDate).also { it.setTargetFragment(this@NewPolicyFragment, REQUEST_CODE) }

            // AccidentActivity pushes the fragment through its own method. Other hosts get a
            // replace transaction added to the back stack, tagged with the class name.
            if (activity is AccidentActivity) {
                (activity as AccidentActivity).addFragmentToBackStack(policyFragment)
            }
            else {
                activity?.supportFragmentManager?.beginTransaction()?.replace(containerId, policyFragment, policyFragment.javaClass.toString())?.addToBackStack(policyFragment.javaClass.toString())?.commit()
            }
        }
    }

    /**
     * Scans QR codes only, with no beep and a free orientation, in QrScannerActivity. The scan
     * result is delivered to onActivityResult through IntentIntegrator.
     */
    private fun onQrScanClick() {
        IntentIntegrator.forSupportFragment(this).also {
            it.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            it.setBeepEnabled(false)
            it.setOrientationLocked(false)
            it.captureActivity = QrScannerActivity::class.java
            it.initiateScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A non-null parse means the result came from the scanner. Otherwise the request code is
        // checked for a result from PolicyDataFragment.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result != null) {
            // Null contents mean the user cancelled the scan.
            if (result.contents == null) {
                Toast.makeText(activity, "Сканирование прервано", Toast.LENGTH_LONG).show()
            }
            else {
                val contents = result.contents
                val serialNumberPair = parseSerialAndNumberFrom(contents)

                if (serialNumberPair != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        checkPolicyAsync(serialNumberPair.first, serialNumberPair.second, true)
                    }
                }
                else {
                    UniversalHelper.showAlertDialog(activity!!, message = "QR код подходящего формата не найден, попробуйте отсканировать код еще раз")
                }
            }
        }
        else if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Participant 2 forwards the data unchanged and participant 1 adds the extra
                // "first" = true. Both then pop back to the first back stack entry, inclusive,
                // which clears the flow. Without a participant, only the top entry is popped.
                if (forParticipantNumber == 2) {
                    targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
                    activity?.supportFragmentManager?.popBackStack(fragmentManager?.getBackStackEntryAt(0)?.id ?: -1, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                else if (forParticipantNumber == 1) {
                    // putExtra returns the same Intent, so a null data stays null.
                    targetFragment?.onActivityResult(targetRequestCode, resultCode, data?.putExtra("first", true))
                    activity?.supportFragmentManager?.popBackStack(fragmentManager?.getBackStackEntryAt(0)?.id ?: -1, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                else {
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // серия (3 буквы) и номер (10 цифр) берутся из последних 13 символов
    private fun parseSerialAndNumberFrom(data: String): Pair<String, String>? {
        // Fewer than 13 characters can never hold the serial plus number. For example,
        // "...AAA0123456789" yields "AAA" and "0123456789".
        if (data.length < 13) return null

        val trimmedData = data.takeLast(13)
        val serial = trimmedData.take(3)
        val number = trimmedData.takeLast(10)

        return if (isFormatValidFor(serial, number)) {
            Pair(serial, number)
        }
        else {
            null
        }
    }

    private fun isFormatValidFor(serial: String, number: String): Boolean {
        // isLetter accepts any Unicode letter, so Cyrillic serials pass. The length checks only
        // matter for callers other than parseSerialAndNumberFrom, whose slices already have these
        // lengths.
        val isSerialCorrect = serial.count() == 3 && serial.all { it.isLetter() }
        val isNumberCorrect = number.count() == 10 && number.all { it.isDigit() }

        return isSerialCorrect && isNumberCorrect
    }

    /**
     * Called from both the button and the scanner. A null policy from the API is treated as not
     * found. The flag only changes the hint in the not-found message.
     */
    suspend fun checkPolicyAsync(serial: String, number: String, isQrScanned: Boolean) {
        try {
            requestDate = TrueTime.now()
            val policyInfo = ApiService.getPolicyInfoAsync(serial, number)

            if (policyInfo != null) {
                checkPolicyResult(policyInfo)
            } else {
                showPolicyNotFound(isQrScanned, serial, number)
            }
        } catch (ex: Exception) {
            // Any failure here, including from checkPolicyResult, shows the generic server-error
            // dialog, unless the user has left the screen.
            UniversalHelper.showAlertDialog(activity ?: return, message = "Сервер недоступен, не отвечает или отвечает с ошибкой. Проверьте своё интернет подключение и попробуйте снова")
        }
    }

    private fun showPolicyNotFound(isQrScanned: Boolean, serial: String, number: String) {
        // The hint suggests rescanning for QR input and rechecking the entered data for manual
        // input.
        val notification = if (isQrScanned) "Попробуйте отсканировать код еще раз" else "Проверьте правильность введенных данных"

        UniversalHelper.showAlertDialog(activity ?: return, message = "В АИС ОСАГО отсутствует действующий полис с серией и номером \n$serial $number\n$notification")
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Written after the view is gone, but the spinner field still holds the last view's
        // widget. These values feed the restore in onViewCreated and loadPolicySerials.
        state = Bundle().also {
            it.putInt(KEY_SERIAL_ITEM_POSITION, policySerialSpinner.selectedItemPosition)
            it.putStringArrayList(KEY_SERIAL_ITEMS, ArrayList(policySerials))
        }
    }

    companion object {
        /**
         * Used both as the target request code given to PolicyDataFragment and to recognise its
         * result in onActivityResult.
         */
        const val REQUEST_CODE = 1887

        /**
         * The options are written straight into fields and not into the arguments bundle, which is
         * left empty.
         */
        fun newInstance(forParticipantNumber: Int? = null, isUserAuthorized: Boolean = false, showNext: Boolean = false) = NewPolicyFragment().also { fragment ->
            fragment.arguments = Bundle()
            fragment.forParticipantNumber = forParticipantNumber
            fragment.isUserAuthorized = isUserAuthorized
            fragment.showNext = showNext
        }

        private const val KEY_SERIAL_ITEMS = "policySerialItemsKey"
        private const val KEY_SERIAL_ITEM_POSITION = "policySerialItemPositionKey"
    }
}
