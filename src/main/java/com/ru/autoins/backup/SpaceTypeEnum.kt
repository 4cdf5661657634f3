/*
 * Maps each Drive space to the string passed to setSpaces.
 */
package com.ru.autoins.backup

enum class SpaceTypeEnum(val value:String) {
    APP_FOLDER("appDataFolder"),
    DRIVE_FOLDER("drive")
}
