package com.ru.autoins.utility

import android.location.Location

// Formats a coordinate as "deg/1,min/1,sec/1", dropping the fractional part of the seconds.
fun Double.convertToLocationDegrees(): String {
    // FORMAT_SECONDS gives "d:m:s.sss", and the separator may be "," in some locales, so both are
    // split.
    val sexagesimal = Location.convert(this, Location.FORMAT_SECONDS)
    val parts = sexagesimal.split(":")
    val seconds = (parts[2]).split("[,.]".toRegex()).getOrNull(0) ?: parts[2]
    return "${parts[0]}/1,${parts[1]}/1,$seconds/1"
}
