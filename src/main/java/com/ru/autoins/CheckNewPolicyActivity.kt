/*
 * Shows the policy check alone: on first creation NewPolicyFragment fills the container and learns
 * from an intent extra whether the user is signed in (false if the extra is missing). Back pops
 * the screens the check has stacked, then finishes.
 */
package com.ru.autoins

import android.os.Bundle
import com.ru.autoins.profile.NewPolicyFragment

/**
 * A screen that holds the policy check (NewPolicyFragment) alone; closing the check finishes it.
 */
class CheckNewPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_new_policy)
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, NewPolicyFragment.newInstance(isUserAuthorized = intent.getBooleanExtra(IS_USER_AUTHORIZED_KEY, false)))
                .commit()
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else finish()
    }

    companion object {
        const val IS_USER_AUTHORIZED_KEY = "com.ru.autoins.CheckNewPolicyActivity.isUserAuthorized"
    }
}
