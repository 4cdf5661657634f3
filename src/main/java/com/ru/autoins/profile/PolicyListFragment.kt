/*
 * Shows the user's saved policies in a list, lets the user delete them one by one with a swipe or
 * several at once in an editing mode, and can export the app database as a zip file to share. The
 * list is loaded from PolicyRepository on the main thread, sorted by name, and handed to
 * PolicesAdapter. The adapter's data changes drive the trash menu item through an observer.
 * setEditingState switches the trash item, the decline item, the delete button and the adapter's
 * item state together. The export path runs from a permission check to zipping the database to a
 * share chooser.
 */
package com.ru.autoins.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.helpers.SwipeToDeleteCallback
import com.ru.autoins.helpers.UniversalHelper
import com.ru.autoins.repository.PolicyRepository

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PolicyListFragment: Fragment() {

    private var showNext = false

    lateinit var adapter: PolicesAdapter
    private var editable = false
    private var trashMenuItem: MenuItem? = null

    private lateinit var declineMenuItem: MenuItem
    private lateinit var profileActivity: ProfileActivity

    companion object {
        /**
         * Sets showNext on the new instance and gives it an empty arguments bundle.
         */
        fun newInstance(showNext: Boolean) =
            PolicyListFragment().apply {
                this.showNext = showNext
                arguments = Bundle()
            }
    }

    /**
     * Needs the fragment's view to exist. It sets the toolbar title and hands the toolbar to the
     * host activity, which must be a BaseActivity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<View>(R.id.toolbarLayout).findViewById<TextView>(R.id.toolbarText).text = getString(R.string.polices_text)

        (activity as BaseActivity).attachToolbar(view!!.findViewById<View>(R.id.toolbarLayout).findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Keeps the trash item in step with the list size outside editing mode. For example, 1 item
     * hides it and 2 items show it; while editing it stays hidden.
     */
    private val recyclerObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            if (!editable) trashMenuItem?.isVisible = adapter.itemCount > 1
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            if (!editable) trashMenuItem?.isVisible = adapter.itemCount > 1
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_policy_list, container, false)

        profileActivity = activity as ProfileActivity
        // The launched block is queued on the main thread, so it resumes after onViewCreated has
        // assigned adapter. A null result from the repository becomes an empty list before sorting
        // by policyName.
        GlobalScope.launch(Dispatchers.Main) {
            val items = PolicyRepository.getPoliciesAsync(true).let { list ->
                list ?: emptyList()
            }.sortedBy { it.policyName }
            adapter.updateList(items)
        }

        return view
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Calls uploadDb whatever the request code or grant result. uploadDb checks the permission
        // again and either asks for it again or exports.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        uploadDb()
    }

    /**
     * Below API 23 this returns true without checking. Otherwise it returns false at the first
     * permission that is not granted. An empty list returns true, and a null context throws.
     */
    fun checkPermission(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                val permissionCheck = ActivityCompat.checkSelfPermission(context!!, permission)
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    private fun uploadDb() {
        val requestedPermissions = arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!checkPermission(requireActivity(), *requestedPermissions)) {
            ActivityCompat.requestPermissions(requireActivity(), requestedPermissions, 1111)
        } else {
            // The callback runs only if the zip was written. On IOException the export just logs
            // the error and no dialog appears.
            exportDBtoZip(RsaApplication.instance.applicationContext) { zipFile ->
                UniversalHelper.showAlertDialog(requireActivity(), "Отправить", "", "", "БД готова к отправке", false, null, {
                    val fileName = zipFile.absolutePath
                    val extension = MimeTypeMap.getFileExtensionFromUrl(fileName)
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    // The authority has to match a FileProvider declared for the app. The
                    // read-grant flag lets the chosen app open the content URI.
                    val zipUri = FileProvider.getUriForFile(requireActivity(), "com.ru.autoins.fileprovider", zipFile)
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    sendIntent.putExtra(Intent.EXTRA_STREAM, zipUri)
                    sendIntent.type = mimeType
                    startActivity(Intent.createChooser(sendIntent, "Поделиться"))
                })
            }
        }
    }

    /**
     * Writes one entry per path into a new archive and truncates any file already at zipFileName.
     * Each entry is named after the text following the last "/". For example, a path ending in
     * databases/database-wal gives an entry named database-wal, and a path with no slash keeps its
     * whole text. The outer use closes the zip stream, which finishes the archive; each input file
     * is closed by its own use block.
     */
    @Throws(IOException::class)
    fun zipFiles(files: List<String>, zipFileName: String) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFileName))).use { zip ->
            for (path in files) {
                val file = FileInputStream(path)
                file.use {
                    BufferedInputStream(it).use { bis ->
                        val entryName = path.substring(path.lastIndexOf("/") + 1)
                        zip.putNextEntry(ZipEntry(entryName))
                        bis.copyTo(zip, 1024)
                        zip.closeEntry()
                    }
                }
            }
        }
    }

    // Packs the database and its WAL file (when there is one) into database.zip in the app's
    // private cache folder, which other apps read only through the share's FileProvider grant
    fun exportDBtoZip(context: Context, callback: (File) -> Unit) {
        try {
            val exportDir =
                context.cacheDir.toString() + File.separator
            val dbName = "database"
            val dbFileStr = context.getDatabasePath(dbName).absolutePath
            val walFileStr = dbFileStr + "-wal"
            val zipPath = "${exportDir}$dbName.zip"
            // The WAL file is dropped when it does not exist, so the archive holds one or two
            // entries. If neither file exists, the archive is empty.
            zipFiles(listOf(dbFileStr, walFileStr).filter { File(it).exists() }, zipPath)
            val zipFile = File(zipPath)
            callback(zipFile)
        } catch (e: IOException) {
            Log.e("ERROR_DB_ZIP", e.message ?: "empty message")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambda passed to the adapter reloads and re-sorts the whole list from the
        // repository, in the same way as onCreateView.
        adapter = PolicesAdapter(profileActivity, arrayListOf()) {
            GlobalScope.launch(Dispatchers.Main) {
                val items = PolicyRepository.getPoliciesAsync(true).let { list ->
                    list ?: emptyList()
                }.sortedBy { it.policyName }
                adapter.updateList(items)
            }
        }
        // The observer is registered on each new adapter and removed in onDestroyView, so each
        // view has one registration.
        adapter.registerAdapterDataObserver(recyclerObserver)

        requireView().findViewById<RecyclerView>(R.id.policyList).let { list ->
            list.adapter = adapter
        }

        val swipeHandler = object : SwipeToDeleteCallback(requireContext()) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // One dialog callback redraws the list so the swiped row comes back into view. The
                // other removes the item at the holder's position.
                UniversalHelper.showAlertDialog(requireActivity(), "Да", "Нет", "", "Вы уверены, что хотите удалить полис?", false, {
                    adapter.notifyDataSetChanged()
                }, {
                    adapter.removeAt(viewHolder.adapterPosition)
                })
            }
        }

        ItemTouchHelper(swipeHandler).attachToRecyclerView(requireView().findViewById(R.id.policyList))

        requireView().findViewById<ImageButton>(R.id.delete).setOnClickListener {
            UniversalHelper.showAlertDialog(requireActivity(), "Да", "Нет", "",
                "Вы уверены, что хотите удалить ${resources.getQuantityString(R.plurals.policies, adapter.getCheckedCount(), adapter.getCheckedCount())}?", false, null, {
                    adapter.deleteSelectedPolices()
                    setEditingState(false)
                })
        }
    }

    override fun onDestroyView() {
        (activity as BaseActivity).attachToolbar(null)
        adapter.unregisterAdapterDataObserver(recyclerObserver)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_trash, menu)
        trashMenuItem = menu.findItem(R.id.trash)
        declineMenuItem = menu.findItem(R.id.decline)
        // The trash item starts hidden until the observer sees more than one item.
        trashMenuItem?.isVisible = false
        return super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns false for other items so the host can still handle them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.trash -> setEditingState(true)
            R.id.decline -> {
                setEditingState(false)
            }
            else -> return false
        }

        return true
    }

    /**
     * Needs onCreateOptionsMenu to have run first, because declineMenuItem is lateinit and is read
     * here. Leaving editing mode shows the trash item whatever the list size.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on request code 1886 with RESULT_OK and a non-null intent.
        if (requestCode == 1886 && resultCode == Activity.RESULT_OK && data != null) {
            data.getStringExtra("policyIdDataKey")
        }
    }
}
