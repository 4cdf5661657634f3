/*
 * Builds a text-change callback tied to one photo slot; each call launches a coroutine on the main
 * dispatcher that reloads that photo by section and index, sets its comment to the edited text and
 * saves it back.
 */
package com.ru.autoins.accidents

import android.text.Editable
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object PhotoFragmentCommentChangedListener {

    operator fun invoke(section: Int, order: Int): (Editable?) -> Unit {
        return { editable: Editable? ->
            GlobalScope.launch(Dispatchers.Main) {
                // If no photo exists at this section and index, the also block is skipped and
                // nothing is saved.
                AccidentRepository.getPhotoAsync(
                    section = section,
                    indexInSection = order
                )?.also {
                    with(PhotoInfo.from(it)) {
                        comment = editable.toString()
                        AccidentRepository.addPhotoAsync(this)
                    }
                }
            }
        }
    }
}
