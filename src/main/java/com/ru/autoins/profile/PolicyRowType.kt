/*
 * Binds one insurance policy into a recycler row and wires up what the row can do.
 * onBindViewHolder fills the card from the nullable policy and uses state to switch selection mode
 * on or off. It also attaches listeners: losing focus on the name saves it, the checkbox writes
 * back into isChecked, the refresh button runs a status update with a spinning icon, and tapping
 * the card opens a details fragment. Repository calls run in GlobalScope coroutines on the main
 * dispatcher, and a successful refresh calls the refresh lambda supplied by the row's owner.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.RowType
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.Policy
import com.ru.autoins.repository.PolicyRepository
import com.ru.autoins.utility.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal data class PolicyRowType(
    val context: Context,
    val policy: Policy? = null,
    val isActive: Boolean,
    var state: Boolean = false,
    var isChecked: Boolean = false,
    var refresh: () -> (Unit)
) : RowType {
    override fun getItemViewType(): Int {
        return RowType.ITEM_ROW_TYPE
    }

    /**
     * The cast runs when the row is constructed, not on the first tap, so a Context that is not a
     * ProfileActivity fails at creation.
     */
    private val activity = context as ProfileActivity

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val itemHolder = viewHolder as PolicesAdapter.ViewHolderFactory.ItemHolder
        val displayMetrics = DisplayMetrics()

        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val layoutParams = itemHolder.card.layoutParams
        // The card is the screen width minus 120 pixels; for example, a 1080 px wide screen gives
        // a 960 px card.
        layoutParams.width = width - 120
        itemHolder.card.layoutParams = layoutParams

        // Ended policies draw at half opacity, and inactive rows are dimmed further below, so an
        // ended inactive row shows both effects.
        itemHolder.container.alpha = (if (policy?.policyState == "END") 0.5f else 1f)
        itemHolder.viewColor.setBackgroundColor(
          ContextCompat.getColor(context, UniversalHelper.setPoliciesViewColor(policy))
        )
        itemHolder.carName.setText(policy?.policyName)
        itemHolder.carDescription.text =
            policy?.policySerialKey + " " + policy?.policyNumberKey
        itemHolder.carInsurerName.text = policy?.insurerName
        itemHolder.carData.text =
          policy?.dateActionBeg + " - " +
            policy?.dateActionEnd
        // Falls back to the creation date when no last update date is set.
        itemHolder.lastUpdate.text = policy?.lastUpdateDate ?: policy?.dateCreate
        // state true means selection mode: the checkbox shows and the card is disabled, so taps
        // select rather than open details.
        when (state) {
            true -> {
                itemHolder.checkBox.visibility = View.VISIBLE
                itemHolder.card.isEnabled = false
            }

            false -> {
                itemHolder.checkBox.visibility = View.GONE
                itemHolder.card.isEnabled = true
            }
        }
        // A rename is stored only when the name field loses focus; the policy object is changed in
        // place before it is sent to the repository.
        itemHolder.carName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                policy?.policyName = itemHolder.carName.text.toString()
                updatePolicyName(policy!!)
            }
        }
        // isChecked is reapplied on every bind so a recycled view shows this row's selection, and
        // the click listener keeps it in step.
        itemHolder.checkBox.isChecked = isChecked
        itemHolder.checkBox.setOnClickListener {
            isChecked = itemHolder.checkBox.isChecked
            Log.i("###", "click ${itemHolder.checkBox.isChecked}")
        }
        itemHolder.itemView.alpha = if (!isActive) .75f else 1f
        itemHolder.viewColor.setBackgroundColor(
          ContextCompat.getColor(
            context,
            UniversalHelper.setPoliciesViewColor(policy)
          )
        )
        itemHolder.refreshButton.setOnClickListener { v: View ->
            refreshData(v)
        }
        itemHolder.card.setOnClickListener {
            // On a tablet with showNext set, details go to the side pane; otherwise they replace
            // the main profile content, and the back stack lets Back return.
            val container =
                if (Device.isTablet() && activity.showNext) R.id.detail_container else R.id.content_profile
            val fragment = PolicyDataFragment.newInstance(policy)
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    container,
                    fragment,
                    fragment.javaClass.toString()
                )
                .addToBackStack(null).commit()
            Log.i("###", "click!!!")
        }
    }

    private fun refreshData(v: View) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The refresh icon spins while the status request is pending.
                v.animation = rotateButton()
                val isSucceed =
                    PolicyRepository.updatePolicyStatusAsync(policy?.policySerialKey!!, policy.policyNumberKey)
                // The infinite animation stops whatever the answer; only a success refreshes.
                v.clearAnimation()
                if (isSucceed) {
                    refresh()
                }
            } catch (e: Exception) {
                // Any exception from the request stops the spin and shows the network error dialog
                // instead of refreshing.
                v.clearAnimation()
                showNetworkErrorDialog()
            }
        }
    }

    private fun updatePolicyName(policy: Policy) {
        GlobalScope.launch(Dispatchers.Main) { PolicyRepository.updatePolicyName(policy) }
    }

    internal fun showNetworkErrorDialog() {
        UniversalHelper.showAlertDialog(
            context = context,
            message = "Сервер недоступен, не отвечает или отвечает с ошибкой. Проверьте своё интернет подключение и попробуйте снова"
        )
    }

    internal fun rotateButton(): Animation {
        // One full turn about the view's centre, because both pivots are half of the view's own
        // size.
        val rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        with(rotateAnimation) {
            // The rotation never ends by itself, at one second per turn, so the caller must clear
            // it, as refreshData does on both paths.
            repeatCount = Animation.INFINITE
            duration = 1000
        }
        return rotateAnimation
    }
}
