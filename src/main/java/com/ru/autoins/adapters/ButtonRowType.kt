/*
 * Supplies the add-policy row of the policies list: on bind it shows or hides the add button
 * according to state and, on click, opens a new-policy fragment in the hosting ProfileActivity.
 * The context must be a ProfileActivity, or the cast in the click handler throws.
 */
package com.ru.autoins.adapters

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.profile.NewPolicyFragment
import com.ru.autoins.profile.PolicesAdapter
import com.ru.autoins.profile.ProfileActivity

data class ButtonRowType(val context: Context, var state: Boolean = false) : RowType {

    override fun getItemViewType() = RowType.BUTTON_ROW_TYPE

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val buttonViewHolder = viewHolder as PolicesAdapter.ViewHolderFactory.AddButtonHolder
        // True hides the button with GONE, so it takes no space; false shows it.
        buttonViewHolder.addButton.visibility = if (state) View.GONE else View.VISIBLE
        buttonViewHolder.addButton.setOnClickListener {
            (context as ProfileActivity).let {
                // With showNext set, the fragment goes into the detail container, otherwise it
                // replaces the main profile content.
                val container = if (it.showNext) R.id.detail_container else R.id.content_profile
                val fragment = NewPolicyFragment.newInstance(isUserAuthorized = true, showNext = it.showNext)
                // The fragment class name is both tag and back-stack name, so Back pops the form.
                it.supportFragmentManager.beginTransaction()
                    .replace(container, fragment, fragment::class.java.toString())
                    .addToBackStack(fragment::class.java.toString())
                    .commit()
            }
        }
    }
}
