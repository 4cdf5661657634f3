/*
 * Covers the policy screens: picking or checking a policy for either participant while registering
 * an accident, and the profile's policy list with its grouping, refresh, renaming, deletion and
 * multiple choice. Policies go into the database through savedPolicy and are read back with
 * savedPolicies. The check screen loads its series from the server, so awaitSerials must run
 * before any series is selected. rows binds each adapter position into a fresh holder, so the list
 * reads as text without scrolling.
 */
package com.ru.autoins.profile

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.ru.autoins.CheckNewPolicyActivity
import com.ru.autoins.PhoneTestBase
import com.ru.autoins.R
import com.ru.autoins.adapters.HeaderViewHolder
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class PolicyTest : PhoneTestBase() {

    @get:Rule
    val crashes = AppCrashes()

    /**
     * Created on first use inside a test, not when the test class is built.
     */
    private val phone by lazy { Phone() }

    private fun screen() = phone.screenText()

    private fun checkEnabled() = phone.find("checkPolicy").isEnabled

    /** Signs in and opens the registration's participants and policies step. */
    private fun registration() {
        // Location permission comes first; two next steps and the confirming dialog lead to the
        // participants and policies step.
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        phone.signIn()
        phone.tap("navigation_crash_car")
        phone.tap("nextStepButton")
        phone.tap("nextStepButton")
        phone.dialog("positive")
    }

    /** The check screen loads the series from the server behind a progress dialog: waits for them. */
    private fun awaitSerials() {
        // Up to 50 tries 0.2 seconds apart, about ten seconds; a count above one is taken as
        // loaded.
        repeat(50) { if ((phone.find("spinner") as Spinner).count > 1) return else phone.wait(0.2) }
    }

    /** From the policy list: a new policy's series and number entered on the check screen and checked. */
    private fun checkNewPolicy(serial: String, number: String) {
        phone.tap("addPoliceButton")
        awaitSerials()
        phone.select("spinner", serial)
        phone.type("description", number)
        phone.tap("checkPolicy")
    }

    private fun assertDialog(message: String) {
        // Only text after the "[dialog]" marker counts; with no dialog the default empty string
        // fails the check.
        assertTrue(screen(), screen().substringAfter("[dialog]", "").contains(message))
        phone.dialog("positive")
    }

    @Test
    fun firstParticipantPolicyIsCheckedNamedSavedAndOffered() {
        registration()
        phone.select("spinner", "Новый полис", 2)
        awaitSerials()
        // With no series chosen the check button is disabled.
        assertFalse(checkEnabled())
        // Without a series the check does not run.
        phone.type("description", "0123456789")
        // performClick reaches the listener despite the disabled button; the check answers with a
        // toast and the screen stays.
        phone.find("checkPolicy").performClick()
        phone.settle()
        assertEquals("Такого полиса не существует", ShadowToast.getTextOfLatestToast())
        assertTrue(screen().contains("[checkPolicy]"))
        phone.select("spinner", "ХХХ")
        assertTrue(checkEnabled())
        phone.type("description", "012345678")
        // Nine digits disable the check again, ten enable it.
        assertFalse(checkEnabled())
        phone.type("description", "0123456789")
        phone.tap("checkPolicy")
        // The insurer's name from the server is shown.
        assertTrue(screen().contains("<Стенд-Страхование>"))

        phone.tap("editButton")
        phone.tap("checkBox")
        phone.tap("saveButton", 2)
        phone.type("description", "Семейная", 12)
        phone.tap("saveButton")

        val saved = savedPolicies().single()
        assertEquals("Семейная", saved.policyName)
        // Only the VIN disagreement flag is set, by the checkbox tapped in editing.
        assertTrue(saved.isDisagreeWithVIN)
        assertFalse(saved.isDisagreeWithBodyNumber || saved.isDisagreeWithChassis || saved.isDisagreeWithLicensePlate)
        // The title is traced as name, " - ", series, a space, number.
        assertEquals("Семейная - ХХХ 0123456789", AccidentRepository.activeAccident!!.firstParticipantPolicyTitle)
        // The id comes from the server's answer, not from the number.
        assertEquals("5000001", AccidentRepository.firstParticipantPolicyId)
    }

    @Test
    fun secondParticipantPolicyByQrCodeAndTheRefusals() {
        registration()
        phone.tap("addPolicyButton")
        awaitSerials()

        phone.tap("scanQR")
        assertEquals(QrScannerActivity::class.java.name, phone.pendingIntent!!.component!!.className)
        // Rejected: one digit short, a digit inside the series, a letter among the digits.
        for (text in listOf("ККК234567890", "К1К2345678901", "ККК23456789О1")) {
            phone.scan(text)
            assertDialog("QR код подходящего формата не найден")
            phone.tap("scanQR")
        }
        // A valid code inside a URL is still found; that policy is refused as inactive.
        phone.scan("https://example.org/?q=ККК2345678901")
        assertDialog("Данный полис недействующий или его действие прекращено досрочно")
        phone.tap("scanQR")
        phone.scan("ЕЕЕ3456789012")
        // A start date in the future is refused, and the dialog shows the date.
        assertDialog("Невозможно указать данный полис, т.к. его дата начала действия не наступила: 2099-06-01.")

        phone.select("spinner", "ХХХ")
        phone.type("description", "9999999999")
        phone.tap("checkPolicy")
        assertDialog("В АИС ОСАГО отсутствует действующий полис с серией и номером \nХХХ 9999999999")

        phone.tap("scanQR")
        // Leading digits before the series are passed over; the name field is not offered for the
        // second participant.
        phone.scan("0000МММ1234567890")
        assertTrue(screen().contains("<Условный Полис>"))
        assertFalse(screen().contains("Название полиса"))
        phone.tap("saveButton")

        assertEquals("МММ" to "1234567890", AccidentRepository.secondParticipantPolicySerial to AccidentRepository.secondParticipantPolicyNumber)
        assertEquals("5000002", AccidentRepository.secondParticipantPolicyId)
        // Saving sets the second participant's series, number and id but adds nothing to the saved
        // policies.
        assertTrue(savedPolicies().isEmpty())
    }

    /** Opens the policy list the way its hidden profile row does. */
    private fun policyList(): PolicyListFragment {
        val profile = phone.signIn()
        // The profile row is hidden, so it is clicked directly; the list then sits in
        // content_profile.
        profile.findViewById<View>(R.id.polices).performClick()
        phone.settle()
        return profile.supportFragmentManager.findFragmentById(R.id.content_profile) as PolicyListFragment
    }

    /** The list's rows as the adapter binds them: a policy's name, "# header" or "+" (the add button). */
    private fun rows(list: PolicyListFragment = (phone.top as ProfileActivity).supportFragmentManager.findFragmentById(R.id.content_profile) as PolicyListFragment) =
        (0 until list.adapter.itemCount).map { i ->
            val holder = PolicesAdapter.ViewHolderFactory.create(list.requireView().findViewById(R.id.policyList), list.adapter.getItemViewType(i))
            // Binding goes through the adapter itself, so the text is what the list would show at
            // that position.
            list.adapter.onBindViewHolder(holder, i)
            when (holder) {
                is PolicesAdapter.ViewHolderFactory.ItemHolder -> holder.carName.text.toString()
                is HeaderViewHolder -> "# ${holder.header.text}"
                else -> "+"
            }
        }

    @Test
    fun policyListGroupsThePoliciesAndAddsOne() {
        savedPolicy("ХХХ", "0123456789", "ACTIVE", "2026-01-01", "Б")
        savedPolicy("ЕЕЕ", "3456789010", "INACTIVE", "2099-06-01", "А")
        savedPolicy("ХХХ", "4567890123", "TERMINATED", "2025-09-01", "В")
        savedPolicy("ККК", "2345678901", "INACTIVE", "2024-03-01", "Г")
        val rows = rows(policyList())
        // Traced: active policies and inactive ones not yet begun come first, sorted by name (А,
        // Б), then the add button, then terminated, then inactive ones already begun.
        assertEquals(listOf("А", "Б", "+", "# Досрочно прекращённые полисы", "В", "# Не действующие полисы", "Г"), rows)

        checkNewPolicy("МММ", "1234567890")
        // The policy's data covers the screen; the check's own number field stays first.
        phone.type("description", "Дача", 13)
        phone.tap("saveButton")
        assertTrue(savedPolicies().any { it.policyNumberKey == "1234567890" && it.policyName == "Дача" })
        // The new policy, named Дача, sorts after Б among the active ones.
        assertEquals(listOf("А", "Б", "Дача", "+"), rows().take(4))
    }

    @Test
    fun policyListRefreshesRenamesAndDeletes() {
        savedPolicy("ККК", "2345678901", "ACTIVE", "2024-03-01", "Архив")
        savedPolicy("ХХХ", "0123456789", "ACTIVE", "2026-01-01", "Семейная")
        savedPolicy("ХХХ", "4567890123", "ACTIVE", "2025-09-01", "Рабочая")
        val list = policyList()
        // Policies in one group are listed by name.
        assertEquals(listOf("Архив", "Рабочая", "Семейная", "+"), rows(list))

        // The server knows this one as inactive now.
        phone.tap("refreshButton", 1)
        // The refreshed state is saved, and Архив moves under the inactive header.
        assertEquals("INACTIVE", savedPolicies().single { it.policyName == "Архив" }.policyState)
        assertEquals(listOf("Рабочая", "Семейная", "+", "# Не действующие полисы", "Архив"), rows(list))

        phone.type("carName", "Дача", 2)
        phone.type("carName", "Рабочая", 1)
        phone.wait(0.5)
        // After the wait, the new name is stored for policy 0123456789.
        assertEquals("Дача", savedPolicies().single { it.policyNumberKey == "0123456789" }.policyName)

        phone.swipe("policyList", 1)
        // A swiped policy is deleted only after the confirmation.
        phone.dialog("positive")
        phone.wait(0.5)
        assertFalse(savedPolicies().any { it.policyName == "Дача" })

        val menu = list.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        // The trash menu item starts choosing; one checked policy and delete with confirmation
        // leave only 2345678901.
        assertTrue(menu.findItem(R.id.trash).isVisible)
        menu.performIdentifierAction(R.id.trash, 0)
        phone.settle()
        phone.tap("checkbox", 1)
        phone.tap("delete")
        assertTrue(screen().contains("Вы уверены, что хотите удалить"))
        phone.dialog("positive")
        phone.wait(0.5)
        assertEquals(listOf("2345678901"), savedPolicies().map { it.policyNumberKey })
    }

    @Test
    fun checkedPoliciesKeepTheirMarksWhenTheListScrolls() {
        (1..20).forEach { savedPolicy("ЯЯЯ", "%010d".format(it), "ACTIVE", "2026-01-01", "Полис $it") }
        policyList()
        phone.tap("trash")
        phone.tap("checkbox")
        // Rows scrolled in take the cards of rows scrolled out: only the checked row shows its mark.
        repeat(2) {
            phone.drag("policyList", 0.5f, 0.9f, 0.5f, 0.1f)
            // Recycled rows scrolled in must not carry the checked mark; it shows again back at
            // the top.
            assertFalse(screen(), screen().contains("(on)"))
        }
        repeat(2) { phone.drag("policyList", 0.5f, 0.1f, 0.5f, 0.9f) }
        assertTrue(screen().contains("(on)"))
    }

    @Test
    fun policyScreensLeftWhileTheirRequestsRunKeepTheSave() {
        policyList()
        phone.tap("addPoliceButton")
        awaitSerials()
        phone.select("spinner", "ХХХ")
        phone.type("description", "9999999999")
        phone.tapNow("checkPolicy")
        phone.backNow()
        // A check left before its answer saves nothing: the list holds only the add button.
        assertEquals(listOf("+"), rows())

        checkNewPolicy("МММ", "1234567890")
        phone.type("description", "Дача", 13)
        phone.tapNow("saveButton")
        phone.backNow()
        phone.wait(0.5)
        // A save left before it ends still stores the named policy.
        assertTrue(savedPolicies().any { it.policyNumberKey == "1234567890" && it.policyName == "Дача" })
    }

    @Test
    fun checkNewPolicyActivityHoldsTheCheckAloneAndBackClosesIt() {
        val activity = Robolectric.buildActivity(CheckNewPolicyActivity::class.java).setup().get()
        val spinner = activity.findViewById<View>(R.id.policySerial).findViewById<Spinner>(R.id.spinner)
        val deadline = System.currentTimeMillis() + 10_000
        // The main looper is run by hand until the series arrive or ten seconds pass.
        while (spinner.count < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(spinner.count > 1)
        activity.onBackPressed()
        // Opened alone, the check screen closes on back.
        assertTrue(activity.isFinishing)
    }
}
