/*
 * Shows the user's accident list inside ProfileActivity and lets them delete entries. The list
 * reloads from AccidentRepository on every resume, or when ProfileActivity calls its
 * refreshHistory callback. Each reload builds a new adapter, attaches the data observer and fills
 * the list when the repository responds. Swiping a row or pressing the delete button opens a
 * confirmation dialog before the adapter removes anything. setEditingState switches the menu
 * items, the delete button and the adapter's item state together, and the observer shows the trash
 * item outside editing mode based on row count.
 */
package com.ru.autoins.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.BaseActivity
import com.ru.autoins.LogActivity
import com.ru.autoins.R
import com.ru.autoins.helpers.SwipeToDeleteCallback
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.repository.AccidentRepository

class AccidentHistoryFragment : Fragment() {
    companion object {
        /**
         * The argument bundle is attached empty, so callers pass no values through it.
         */
        fun newInstance(): AccidentHistoryFragment {
            val fragment = AccidentHistoryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The refreshHistory callback is installed only when the host is ProfileActivity, and it
     * routes the reload through runOnUiThread.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).apply {
            text = getString(R.string.history_crash_car_text)
        }
        val baseActivity = activity as BaseActivity
        baseActivity.attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(R.id.toolbar))
        val activity = activity
        if (activity is ProfileActivity) activity.refreshHistory = {
            this@AccidentHistoryFragment.activity!!.runOnUiThread { refresh() }
        }
    }

    /**
     * A new adapter replaces this one on every refresh, so a reference kept elsewhere can become
     * stale after a resume.
     */
    lateinit var adapter: AccidentAdapter
    private lateinit var accidentList: RecyclerView
    private lateinit var profileActivity: ProfileActivity
    /**
     * This item is assigned only in onCreateOptionsMenu, so setEditingState fails if it runs
     * before the menu has been created.
     */
    private lateinit var declineMenuItem: MenuItem
    private var trashMenuItem: MenuItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_accident_list, container, false)
        // The host must be a ProfileActivity, otherwise this cast throws ClassCastException.
        profileActivity = activity as ProfileActivity
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accidentList = view.findViewById(R.id.accidentList)
        val swipeHandler = object : SwipeToDeleteCallback(context!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Answering "No" calls notifyDataSetChanged, which redraws the swiped row in
                // place. Answering "Yes" removes the row at the holder's current adapter position.
                UniversalHelper.showAlertDialog(activity!!, "Да", "Нет",
                        message = "Вы уверены, что хотите удалить ДТП?",
                        negativeClick = { adapter.notifyDataSetChanged() }) {
                    adapter.removeAt(viewHolder.adapterPosition)
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(accidentList)
        requireView().findViewById<ImageButton>(R.id.delete).setOnClickListener {
            // The message embeds the plural form for the checked count. For a count of 3, the
            // plurals resource is chosen and formatted with 3. On confirm, the selected accidents
            // are deleted and editing mode ends.
            UniversalHelper.showAlertDialog(activity!!, "Да", "Нет",
                    message = "Вы уверены, что хотите удалить " +
                            "${resources.getQuantityString(R.plurals.accidents, adapter.getCheckedCount(), adapter.getCheckedCount())}?") {
                adapter.deleteSelectedAccidents()
                setEditingState(false)
            }
        }
    }

    private fun refresh() {
        // The observer is registered before the data arrives, so the trash item's visibility
        // updates when updateList fills the list. The repository callback is moved onto the UI
        // thread before it touches the adapter.
        adapter = AccidentAdapter(profileActivity, ArrayList())
        adapter.registerAdapterDataObserver(recyclerObserver)
        accidentList.adapter = adapter
        AccidentRepository.getAccidents { profileActivity.runOnUiThread { adapter.updateList(it) } }
    }

    override fun onResume() {
        super.onResume()
        // The list reloads on every resume so that changes made in other screens appear here.
        refresh()
    }

    override fun onDestroyView() {
        val baseActivity = activity as BaseActivity
        baseActivity.attachToolbar(null)
        // Only the current adapter's observer is removed, because refresh registers the observer
        // on each adapter it creates.
        adapter.unregisterAdapterDataObserver(recyclerObserver)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_trash, menu)
        trashMenuItem = menu.findItem(R.id.trash)
        declineMenuItem = menu.findItem(R.id.decline)
        // The trash item stays hidden until the observer sees loaded data.
        trashMenuItem?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.trash -> {
                startActivity(Intent(activity!!, LogActivity::class.java))
                true
            }
            R.id.decline -> {
                setEditingState(false)
                true
            }
            else -> false
        }

    }

    /**
     * Leaving editing mode shows the trash item whatever the row count, and the observer only
     * overrides that on the next data change.
     */
    fun setEditingState(isEditing: Boolean) {
        editable = isEditing
        if (isEditing) {
            declineMenuItem.isVisible = true
            trashMenuItem?.isVisible = false
            requireView().findViewById<ImageButton>(R.id.delete).visibility = View.VISIBLE
            adapter.updateItemState(true)
        } else {
            declineMenuItem.isVisible = false
            trashMenuItem?.isVisible = true
            requireView().findViewById<ImageButton>(R.id.delete).visibility = View.GONE
            adapter.updateItemState(false)
        }
    }

    /**
     * While this is true, the observer leaves the trash item alone so that editing mode keeps it
     * hidden.
     */
    private var editable = false

    // Shows the trash item only while the list holds more than one row
    private val recyclerObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            if (!editable) {
                // With one row the item is hidden, and with two or more rows it is shown.
                trashMenuItem?.isVisible = adapter.itemCount > 1
            }
        }

        // Removals reported through notifyItemRemoved or notifyItemRangeRemoved arrive here
        // instead of in onChanged, so visibility is checked again.
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            if (!editable) {
                trashMenuItem?.isVisible = adapter.itemCount > 1
            }
        }
    }
}
