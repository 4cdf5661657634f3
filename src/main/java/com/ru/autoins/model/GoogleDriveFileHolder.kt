package com.ru.autoins.model

/**
 * Id and name of a file stored on Google Drive.
 */
class GoogleDriveFileHolder {
    /**
     * Both are null until set.
     */
    var id: String? = null
    var name: String? = null
}
