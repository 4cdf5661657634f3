package com.ru.autoins

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Base of the app's screens: each screen's fragments bring their own toolbar and attach it here as
 * the action bar; null detaches it.
 */
open class BaseActivity : AppCompatActivity() {

    private var attached: Toolbar? = null

    /**
     * A non-empty title is shown on the toolbar; without one the fragment's own toolbar text is
     * used. The up arrow shows while a fragment is on the back stack.
     */
    open fun attachToolbar(toolbar: Toolbar?, title: String = "") {
        // A leaving fragment detaches (null) after the next one has attached its toolbar (the
        // fragment library brings the new one up first): a toolbar still on the screen stays.
        if (toolbar == null && attached?.isAttachedToWindow == true) return
        attached = toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(title.isNotEmpty())
            this.title = title
            setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
