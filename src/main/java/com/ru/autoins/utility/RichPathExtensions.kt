/*
 * Reads the number from a RichPath name such as "path_3" or "text_3"; a null name gives -1, while
 * a non-numeric remainder makes toInt throw.
 */
package com.ru.autoins.utility

import com.richpath.RichPath

fun RichPath.namedPathIndex() = name
    ?.removePrefix("path_")
    ?.removePrefix("text_")
    ?.toInt()
    ?: -1
