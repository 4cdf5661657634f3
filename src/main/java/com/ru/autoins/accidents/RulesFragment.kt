/*
 * Shows the accident-recording rules screen, with an optional button that moves the flow on.
 * onCreateView inflates the layout. onViewCreated then fills in the rules text and wires the
 * button. onActivityCreated runs afterwards, titles the toolbar and hands it to the host, which
 * must be a BaseActivity. The button opens a dialog, and only that dialog's positive action calls
 * onNextStep.
 */
package com.ru.autoins.accidents

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.helpers.UniversalHelper

class RulesFragment : Fragment() {

    companion object {

        /**
         * The callback and flag live in fields, not in the arguments bundle, so a fragment the
         * system recreates loses both; its host hands them again (see AccidentActivity.onCreate).
         */
        fun newInstance(next: () -> Unit, isShowButton: Boolean): RulesFragment {
            val fragment = RulesFragment()
            val args = Bundle()
            fragment.arguments = args
            fragment.onNextStep = next
            fragment.isShowButton = isShowButton
            return fragment
        }
    }

    /**
     * This is read in onViewCreated, so it must be set before the view is built; the default false
     * hides the button.
     */
    internal var isShowButton = false
    /**
     * This is read only when the dialog's positive action fires; if it was never assigned, Kotlin
     * throws UninitializedPropertyAccessException at that moment rather than at creation.
     */
    lateinit var onNextStep: () -> Unit

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The title TextView and the Toolbar are both looked up inside the included toolbarLayout,
        // so that layout must contain both ids.
        requireView().findViewById<View>(R.id.toolbarLayout)
            .findViewById<TextView>(R.id.toolbarText).text = getString(R.string.rules_app_bar_title)
        (activity as BaseActivity).attachToolbar(
            requireView().findViewById<View>(R.id.toolbarLayout)
                .findViewById<Toolbar>(R.id.toolbar)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rules, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // toString() drops any styling from the resource, so the markup in the string itself is
        // what Html.fromHtml renders.
        requireView().findViewById<TextView>(R.id.title).text = Html.fromHtml(getText(R.string.accident_fixation_rules_text).toString());
        // Without LinkMovementMethod, links in the HTML would look like links but not respond to
        // taps.
        requireView().findViewById<TextView>(R.id.title).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<OmegaCenterIconButton>(R.id.nextStepButton).visibility = if (isShowButton) View.VISIBLE else View.GONE
        requireView().findViewById<OmegaCenterIconButton>(R.id.nextStepButton).setOnClickListener {
            UniversalHelper.showAlertDialog(
                requireActivity(), getString(R.string.ok), "", "",
                getString(R.string.dialog_info_for_next_step_in_rules), false,
                null, positiveClick = { onNextStep() })
        }
    }
}
