package com.ru.autoins.profile

import androidx.fragment.app.FragmentActivity
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.Policy
import com.ru.autoins.pin.SetupPinActivity
import com.ru.autoins.stubs.host.Phone
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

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
    // The row goes in after the preferences and before launch(), so the app finds both when it
    // starts.
    sql("INSERT INTO users (name, id) VALUES ('Иванов Иван Иванович', '100001')")
    launch()
    tap("sign_in_button")
    type("pinInput", "1234")
    tap("pinConfirmButton")
    // The cast throws unless the PIN led to the profile, so a failed sign-in fails the test here.
    return top as ProfileActivity
}

/**
 * A tap whose screen change is made at once, before the work that the tap started has run (the
 * phone's next frame would otherwise decide which comes first).
 */
internal fun Phone.tapNow(idName: String) {
    // performClick rather than tap(): tap() settles the phone, which would let the started work
    // run before the fragment transaction.
    find(idName).performClick()
    (top as FragmentActivity).supportFragmentManager.executePendingTransactions()
}

/** Back pressed while the work that the last tap started runs: the screen goes at once. */
internal fun Phone.backNow() {
    (top as FragmentActivity).run {
        onBackPressed()
        // The pop is done now, and settle() afterwards lets the started work finish against the
        // screen below.
        supportFragmentManager.executePendingTransactions()
    }
    settle()
}

/** The user's saved policies, as the database holds them. */
internal fun savedPolicies(): List<Policy> = runBlocking(Dispatchers.IO) { RsaApplication.db.policyDao().getAllAsync("100001") }

/** A policy of the user saved before, with the given state and start date. */
internal fun savedPolicy(serial: String, number: String, state: String, begins: String, name: String) = runBlocking(Dispatchers.IO) {
    // The user id 100001 is what savedPolicies() reads back. The number also goes into a later
    // field.
    RsaApplication.db.policyDao().insertAsync(Policy(serial, number, "Страховщик", false, "2020-01-01", null, begins, "2030-01-01",
        null, null, null, null, null, null, null, null, null, null, null, null, number, state, null, "100001", name))
}

/**
 * On a phone an exception that no code catches closes the app. Coroutines on the main thread hand
 * theirs to the default handler, which here only prints: with this rule the test that saw one fails.
 */
class AppCrashes : ExternalResource() {
    /**
     * The handler may run on any thread while after() reads on the test thread.
     */
    private val seen = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    private var previous: Thread.UncaughtExceptionHandler? = null

    override fun before() {
        // Kept so after() puts it back; otherwise a later test's crashes would land in this rule's
        // list.
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
    }

    override fun after() {
        Thread.setDefaultUncaughtExceptionHandler(previous)
        // The handler is restored first, so it is back even when this throws. Only the first crash
        // is reported.
        seen.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
    }
}
