/*
 * On tap, shows the message in a cancelable alert with an OK button; the fragment must be
 * attached, as activity is force-unwrapped.
 */
package com.ru.autoins.accidents

import android.view.View
import com.ru.autoins.R
import com.ru.autoins.helpers.UniversalHelper.showAlertDialog

class ShowInfoDialogAction (
    private val fragment: PhotoFragment,
    private val message: String
) : (View) -> Unit {
    override fun invoke(view: View) {
        showAlertDialog(
            fragment.activity!!,
            fragment.getString(R.string.ok),
            message = message,
            isCancelable = true
        )
    }
}
