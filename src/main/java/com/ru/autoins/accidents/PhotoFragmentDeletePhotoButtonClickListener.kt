/*
 * Click handler for a delete button that asks for confirmation in a yes/no dialog and, only on the
 * positive answer, calls the fragment's deletePhoto with the stored target, section and order.
 */
package com.ru.autoins.accidents

import android.view.View
import com.ru.autoins.helpers.UniversalHelper

class PhotoFragmentDeletePhotoButtonClickListener(
    private val fragment: PhotoFragment,
    private val target: Any,
    private val section: Int,
    private val order: Int
) : (View) -> Unit {

    override operator fun invoke(view: View) {
        val activity = fragment.activity!!
        UniversalHelper.showAlertDialog(
            activity,
            positive = "Да",
            negative = "Нет",
            message = "Удалить фото?",
            positiveClick = {
                fragment.deletePhoto(target, section, order)
            }
        )
    }
}
