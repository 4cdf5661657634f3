/*
 * Shared callback that takes no arguments and does nothing when invoked.
 */
package com.ru.autoins.accidents

internal val NoOpOnItemSelected: () -> Unit = {}
