package com.ru.autoins.model

import com.google.gson.annotations.Expose
import java.io.Serializable

data class Photo(
    @Expose
    val accidentId: Int,
    val section: Int,
    var path: String,
    var order: Int,
    val partListIndex: Int,
    val iconIndex: Int?,
    val detailTitle: String,
    var comment: String,
    var remoteGuid: String? = null,
    var photoDisclaimerTitle: String? = null
) : Serializable {

    /**
     * Kept out of the constructor, so two photos differing only in id compare equal.
     */
    var id: Int? = null

}
