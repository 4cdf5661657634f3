/*
 * Shows the screen that comes before recording an accident: a title rendered from an HTML string
 * resource, the host's toolbar and a next button. The button calls the callback handed in through
 * newInstance. While the fragment is resumed it listens to the app-wide network state and enables
 * the button only when the network is available. The host must be a ProfileActivity, cast in
 * onCreateView, and also a BaseActivity, cast in onActivityCreated.
 */
package com.ru.autoins.profile

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.utility.NetworkStateListener

class CrashCarFragment : Fragment(), NetworkStateListener, IExitFragment
{
    companion object
    {
        // The callback lives only in a field and not in the arguments bundle: ProfileActivity hands
        // it again to a fragment that the system recreates.
        fun newInstance(next: () -> Unit) : CrashCarFragment
        {
            val fragment = CrashCarFragment()
            fragment.arguments = Bundle()
            fragment.onNextStep = next
            return fragment
        }
    }

    // Reading this before it is set throws UninitializedPropertyAccessException, so the button
    // fails until a callback is assigned.
    lateinit var onNextStep: () -> Unit
    private var profileActivity: ProfileActivity? = null

    override fun onAvailable(available: Boolean)
    {
        // The network callback may arrive off the main thread, so the update is posted to the UI
        // thread; with no attached activity it is skipped.
        activity?.runOnUiThread {
            requireView().findViewById<OmegaCenterIconButton>(R.id.nextStepButton).isEnabled = available
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        // This runs after onViewCreated, so the toolbar views already exist when they are looked
        // up.
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text = getString(R.string.crash_car_title)
        (activity as BaseActivity).attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onResume()
    {
        super.onResume()
        // Registering only between resume and pause means onAvailable never runs while there is no
        // view for requireView to return.
        RsaApplication.networkState.addListener(this)
    }

    override fun onPause()
    {
        super.onPause()
        RsaApplication.networkState.removeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.fragment_crash_car, container, false)
        profileActivity = activity as ProfileActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Html.fromHtml turns the markup kept in the string resource into styled text.
        requireView().findViewById<TextView>(R.id.title).text = Html.fromHtml(getText(R.string.before_fixation_steps).toString())
        requireView().findViewById<OmegaCenterIconButton>(R.id.nextStepButton).setOnClickListener { onNextStep.invoke() }
    }
}
