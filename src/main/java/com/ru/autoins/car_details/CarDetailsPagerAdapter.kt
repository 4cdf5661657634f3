/*
 * Provides a two-page pager over the same list of car detail names, where page 0 is a
 * CarSchemeFragment and page 1 a CarListFragment, and both get the same selection listener.
 */
package com.ru.autoins.car_details

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CarDetailsPagerAdapter(private val carDetails: List<String>,
                             fm: FragmentManager,
                             private val listener: ((isSchemeFragment: Boolean, indexes: List<Int>) -> Unit)? = null)
    : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            CarSchemeFragment.newInstance(carDetails, listener)
        } else {
            CarListFragment.newInstance(carDetails, listener)
        }
    }

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence? {
        // Positions beyond the two pages get no title.
        return if (position == 0) "Схема" else if (position == 1) "Список" else null
    }
}
