/*
 * Binds one accident to a card in the profile's accident history list. It sizes the card, then
 * fills in the colour, title, date and address. It loads a photo thumbnail in a coroutine, and a
 * tap routes either to the details fragment or back into the accident flow. The row object keeps
 * the selection mark in isChecked, so the mark outlives holder reuse, while state switches the
 * card between choosing mode and normal taps. The context must be a ProfileActivity, because the
 * long press and both routes cast it to one.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.accidents.AccidentActivity
import com.ru.autoins.adapters.RowType
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.model.Accident
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.UserRepository
import com.ru.autoins.utility.Device
import com.ru.autoins.utility.setCircularImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

data class AccidentRowType(
    val context: Context,
    val accident: Accident? = null,
    var state: Boolean = false,
    var isChecked: Boolean = false
) : RowType
{
    override fun getItemViewType(): Int
    {
        return RowType.ITEM_ROW_TYPE
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder)
    {
        // Binding this row to any other holder type throws ClassCastException here.
        val holder = viewHolder as AccidentAdapter.ViewHolderFactory.ItemHolder

        // Reading the screen size needs the context to be an Activity.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        val screenWidthInPixels = displayMetrics.widthPixels

        val layoutParams = holder.card.layoutParams
        // The width is in raw pixels, not dp: a 1080-pixel-wide screen gives a 1000-pixel card.
        layoutParams.width = screenWidthInPixels - 80
        holder.card.layoutParams = layoutParams

        holder.viewColor.setBackgroundColor(ContextCompat.getColor(context, UniversalHelper.setAccidentsViewColor(accident?.state)))
        // A null number, which a null accident also gives, shows the fixed sending caption in
        // place of a number.
        holder.title.text = if (accident?.number == null) "ДТП отправляется" else "ДТП № ${accident?.number}"

        // The user's own date wins over the stored date; when both are null, null goes to the
        // formatter.
        val dateTime = accident?.userDate ?: accident?.date
        holder.dateAndTime.text = DateFormatter.formatDateTimeWithoutSeconds(dateTime)
        holder.address.text = accident?.editAddress

        // In choosing mode the card itself is disabled, so a tap marks the checkbox instead of
        // opening the accident.
        if (state)
        {
            holder.checkBox.visibility = View.VISIBLE
            holder.card.isEnabled = false
        }
        else
        {
            holder.checkBox.visibility = View.GONE
            holder.card.isEnabled = true
        }

        // A recycled holder shows this row's mark, not the one of the row it held before.
        holder.checkBox.isChecked = isChecked
        holder.checkBox.setOnClickListener {
            // The mark is written back to the row, not to the holder, so rebinding restores it.
            isChecked = holder.checkBox.isChecked
        }

        // A long press starts choosing rows for the history's delete button.
        holder.card.setOnLongClickListener {
            (context as ProfileActivity).supportFragmentManager.fragments.filterIsInstance<AccidentHistoryFragment>().firstOrNull()?.setEditingState(true)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        // Shows the first photo of the accident as its thumbnail
        holder.imageView.setImageResource(R.drawable.ic_photo_light_gray)
        // The accident is stored as a tag so the coroutine below can check by identity that the
        // holder still shows this row.
        holder.imageView.tag = accident
        // The fetch suspends on the main dispatcher, so the thumbnail arrives after this bind has
        // already returned.
        GlobalScope.launch (Dispatchers.Main) {
            val photos = AccidentRepository.getPhotosAsync(accident?.id)
            val photoInfos = photos.map {  PhotoInfo.from(it) }
            // With no photos the placeholder set above stays; a holder bound to another row since
            // is left to that row.
            photoInfos.firstOrNull()?.takeIf { holder.imageView.tag === accident }?.let {
                // A photo without a file path passes a null Uri on to setCircularImage.
                val uri = if (it.filePath != null) Uri.parse(it.filePath) else null
                holder.imageView.setCircularImage(context, uri)
            }
        }

        holder.card.setOnClickListener {
            // Only a sent accident opens details; an unsent one, or a null accident, goes back
            // into the accident flow.
            if (accident?.isSent == true)
                routeToDetails()
            else
                routeToAccidentFlow()
        }
    }

    private fun routeToDetails()
    {
        val accidentDetails = AccidentDetailsFragment.newInstance(accident)
        val profileActivity = context as ProfileActivity
        // On a tablet whose activity has showNext set, details open in the side container;
        // otherwise they replace the profile content.
        val containerId = if (Device.isTablet() && profileActivity.showNext) R.id.detail_container else R.id.content_profile
        // Adding the transaction to the back stack lets Back return to the list.
        profileActivity.supportFragmentManager.beginTransaction()
            .replace(containerId, accidentDetails, accidentDetails.javaClass.toString())
            .addToBackStack(null)
            .commit()
    }

    private fun routeToAccidentFlow()
    {
        GlobalScope.launch (Dispatchers.Main) {
            val user = UserRepository.getCurrentUserAsync()
            // The !! throws when there is no current user; the accident is started in the
            // repository before the activity is launched.
            AccidentRepository.startAsync(user!!.userId, accident?.id)
            val activity = context as ProfileActivity
            val intent = Intent(context, AccidentActivity::class.java)
            intent.putExtra("isForExistingAccidentKey", true)
            // The result comes back to ProfileActivity under REQUEST_ACCIDENT.
            activity.startActivityForResult(intent, ProfileActivity.REQUEST_ACCIDENT)
        }
    }
}
