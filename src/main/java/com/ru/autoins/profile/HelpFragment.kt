/*
 * Builds a help screen with three rows: two add other fragments through the host activity, and one
 * expands an inline VIN text. The host is cast to ProfileActivity when the view is made and kept
 * for the click handlers. Once the activity exists, the host is also cast to BaseActivity to
 * attach the layout's toolbar under the help title. Whether the VIN text is open is held in
 * rotationAngle, which each tap flips through animateRotate.
 */
package com.ru.autoins.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.accidents.RulesFragment

class HelpFragment : Fragment(), IExitFragment {
  /**
   * Set in onCreateView; a host that is not a ProfileActivity makes that cast throw.
   */
  private lateinit var profileActivity: ProfileActivity
  private var rotationAngle = 0

  companion object {
    fun newInstance() = HelpFragment().apply {
      arguments = Bundle()
    }
  }

  /**
   * Runs after onViewCreated, so the toolbar views already exist; the host must also be a
   * BaseActivity or the cast throws.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    requireView().findViewById<View>(R.id.toolbarLayout)
      .findViewById<TextView>(R.id.toolbarText)
      .text =
      getString(R.string.help_title)
    (activity as BaseActivity).attachToolbar(
      requireView().findViewById<View>(R.id.toolbarLayout)
        .findViewById<Toolbar>(
          R.id.toolbar
        )
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_help, container, false)
    profileActivity = activity as ProfileActivity
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Each row is an included layout that reuses the title and arrow ids, so lookups start from
    // the row view to reach that row's own copy.
    requireView().findViewById<View>(R.id.termsAndConditions)
      .findViewById<TextView>(R.id.title)
      .text =
      context?.getString(R.string.terms_and_conditions_title)
    requireView().findViewById<View>(R.id.termsAndConditions)
      .findViewById<ImageView>(R.id.arrow)
      .setImageResource(R.drawable.ic_arrow_right)
    requireView().findViewById<View>(R.id.termsAndConditions).setOnClickListener {
      profileActivity.addFragmentWithBackStack(TermsAndConditionsFragment(), false)
    }

    requireView().findViewById<View>(R.id.rules)
      .findViewById<TextView>(R.id.title)
      .text =
      context?.getString(R.string.rules_app_bar_title)
    requireView().findViewById<View>(R.id.rules)
      .findViewById<ImageView>(R.id.arrow)
      .setImageResource(R.drawable.ic_arrow_right)
    requireView().findViewById<View>(R.id.rules).setOnClickListener {
      profileActivity.addFragmentWithBackStack(RulesFragment.newInstance({}, false), false)
    }

    requireView().findViewById<View>(R.id.vinPhotoInfo)
      .findViewById<TextView>(R.id.title)
      .text =
      context?.getString(R.string.vin_photo_info)
    requireView().findViewById<View>(R.id.vinPhotoInfo)
      .findViewById<ImageView>(R.id.arrow)
      .setImageResource(R.drawable.ic_arrow_down)
    // The text starts hidden with the arrow pointing down, which matches rotationAngle 0.
    requireView()
      .findViewById<TextView>(R.id.vinInfo)
      .visibility = View.GONE
    requireView()
      .findViewById<TextView>(R.id.vinInfo)
      .text =
      context?.getString(R.string.vin_info)
    // First tap: the angle goes from 0 to -180, true comes back and the text shows; a second tap
    // returns the angle to 0 and hides the text.
    requireView().findViewById<View>(R.id.vinPhotoInfo).setOnClickListener {
      requireView()
        .findViewById<TextView>(R.id.vinInfo)
        .visibility = if (animateRotate(
          requireView().findViewById<View>(R.id.vinPhotoInfo).findViewById<ImageView>(R.id.arrow)
        )
      ) View.VISIBLE else View.GONE
    }
  }

  // Toggles the arrow between 0 and -180 degrees; returns true when it ends up rotated
  private fun animateRotate(view: View): Boolean {
    rotationAngle = if (rotationAngle == 0) -180 else 0
    view.animate()
      .rotation((rotationAngle).toFloat())
      .start()
    // The text's visibility changes at once, while the arrow is still animating.
    return if (rotationAngle == 0) false else true
  }
}
