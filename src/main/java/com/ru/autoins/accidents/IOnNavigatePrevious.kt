/*
 * Single callback contract where implementers supply onPrev, which takes no arguments and returns
 * nothing.
 */
package com.ru.autoins.accidents

interface IOnNavigatePrevious {
    fun onPrev()
}
