package com.ru.autoins.profile

import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.Policy
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** User 100001 used the app on this phone before (PIN 1234): signs in as the user does and gives the profile. */
internal fun Phone.signIn(codeAgeDays: Long = 10): ProfileActivity {
    // The app's preferences object outlives each test's Application: the values go into it.
    AppPreferences.store.edit()
        .putBoolean(AppPreferences.TERMS_ACCEPTED, true)
        .putBoolean(AppPreferences.USE_PIN_CODE, true)
        .putString(AppPreferences.PIN_CODE_KEY, SetupPinActivity.encodePin("1234"))
        .putString(AppPreferences.USER_CODE_KEY, "code-100001")
        .putLong(AppPreferences.USER_CODE_CREATION_DATE_KEY, System.currentTimeMillis() - codeAgeDays * 86_400_000L)
        .putString("com.rsa.AppPreferences.currentUserId", "100001")
        .commit()
    sql("INSERT INTO users (name, id) VALUES ('Иванов Иван Иванович', '100001')")
    launch()
    tap("sign_in_button")
    type("pinInput", "1234")
    tap("pinConfirmButton")
    return top as ProfileActivity
}

/** The user's saved policies, as the database holds them. */
internal fun savedPolicies(): List<Policy> = runBlocking(Dispatchers.IO) { RsaApplication.db.policyDao().getAllAsync("100001") }

/** A policy of the user saved before, with the given state and start date. */
internal fun savedPolicy(serial: String, number: String, state: String, begins: String, name: String) = runBlocking(Dispatchers.IO) {
    RsaApplication.db.policyDao().insertAsync(Policy(serial, number, "Страховщик", false, "2020-01-01", null, begins, "2030-01-01",
        null, null, null, null, null, null, null, null, null, null, null, null, number, state, null, "100001", name))
}
