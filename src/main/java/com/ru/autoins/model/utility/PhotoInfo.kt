/*
 * Describes one photo slot by its section and its position within that section, with an optional
 * file path, detail selection and comment. It is Serializable, so it can be stored or passed as a
 * single object, and the companion builds one from a Photo.
 */
package com.ru.autoins.model.utility

import com.ru.autoins.model.Photo
import java.io.Serializable

data class PhotoInfo(
    var buttonId: Int? = null,
    val section: Int,
    val indexInSection: Int,
    var filePath: String? = null,
    var partListIndex: Int? = null,
    var selectedDetailIndex: Int? = null,
    var selectedDetailTitle: String? = null,
    var photoDetailTitle: String? = null,
    var comment: String? = null
) : Serializable {
    companion object {
        const val extrasKey = "PhotoInfo"

        /**
         * Copies a Photo's fields, mapping order to indexInSection, iconIndex to
         * selectedDetailIndex and photoDisclaimerTitle to photoDetailTitle. buttonId stays null.
         */
        fun from(photo: Photo): PhotoInfo =
                PhotoInfo(
                        section = photo.section,
                        indexInSection = photo.order,
                        filePath = photo.path,
                        partListIndex = photo.partListIndex,
                        selectedDetailIndex = photo.iconIndex,
                        selectedDetailTitle = photo.detailTitle,
                        photoDetailTitle = photo.photoDisclaimerTitle,
                        comment = photo.comment
                )
    }
}
