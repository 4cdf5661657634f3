/*
 * Policy states, each with display string and color resources; INACTIVE and TERMINATED share both.
 */
package com.ru.autoins.utility

import com.ru.autoins.R

enum class PolicyState(val titleRes: Int, val color: Int) {
    ACTIVE(R.string.policy_state_active, R.color.green),
    INACTIVE(R.string.policy_state_inactive, R.color.red_text),
    TERMINATED(R.string.policy_state_inactive, R.color.red_text)
}
