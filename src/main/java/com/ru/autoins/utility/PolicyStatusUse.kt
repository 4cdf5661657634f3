/*
 * Policy usage statuses, each tied to a display string and a color; UNKNOWN shows dark gray.
 */
package com.ru.autoins.utility

import com.ru.autoins.R

enum class PolicyStatusUse(val titleRes: Int, val color: Int) {
    ACTIVE(R.string.policy_status_use_active, R.color.green),
    INACTIVE(R.string.policy_status_use_inactive, R.color.red_text),
    UNKNOWN(R.string.policy_status_use_unknown, R.color.dark_gray)
}
