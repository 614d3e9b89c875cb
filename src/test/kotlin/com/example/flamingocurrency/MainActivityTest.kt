/*
 * Drives MainActivity under Robolectric through the Screen.kt helpers and checks the start screen,
 * how typed amounts are read and converted, switching the source currency, and the settings
 * dialog's save, limits and cancel paths. Each test calls launch first, which points the rates
 * fetch at an address where nothing listens, so the cards use built-in rates unless preferences
 * hold saved ones. The dialog helpers click and then idle the main looper, because the dialog and
 * its handlers only run once queued work is drained.
 */
package com.example.flamingocurrency

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads each selector's content description, not its text, so the list holds the currency
     * names in display order.
     */
    private fun MainActivity.names() = selectors().map { it.contentDescription.toString() }

    /**
     * Idles the looper after the click so the dialog is showing before Robolectric's latest dialog
     * is fetched and cast.
     */
    private fun MainActivity.openSettings(): AlertDialog {
        findViewById<View>(R.id.btnSettings).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Walks the tree depth first with each view before its children, so views come out in layout
     * order.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) childViews().flatMap { it.all() } else emptyList()

    private inline fun <reified T : View> AlertDialog.views() = window!!.decorView.all().filterIsInstance<T>()

    /**
     * The idle lets the listener, toasts and any screen rebuild finish before the caller asserts.
     */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    @Test
    fun startShowsTheDefaultCurrenciesWithEmptyCards() {
        val activity = launch()
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.txtVersion).text.toString())
        assertEquals(listOf("الريال السعودي", "الدينار البحريني", "الدرهم المغربي", "الدولار الأمريكي"), activity.names())
        assertEquals(listOf(true, false, false, false), activity.selectors().map { it.isChecked })
        assertEquals(listOf("-", "-", "-", "-"), activity.cards())
        assertTrue(activity.findViewById<TextView>(R.id.btnSettings).text.isNotBlank())
        assertTrue(activity.awaitStatus().isNotBlank())
    }

    @Test
    fun typingRegroupsTheAmountAndConvertsIt() {
        val activity = launch()
        activity.type("1234567")
        assertEquals("1,234,567", activity.amount())
        activity.type("100")
        // With SAR checked, 100 gives 26.67 USD (100 / 3.75) and 10.03 BHD (100 × 0.376 / 3.75),
        // the per-dollar rates the USD test implies.
        assertEquals(listOf("100.00", "10.03", "242.67", "26.67"), activity.cards())
    }

    @Test
    fun amountRules() {
        val activity = launch()
        // Arabic-Indic digits are read as Western ones; the field keeps the single decimal typed
        // while the card pads to two.
        activity.type("١٢٣٤٥.5")
        assertEquals("12,345.5", activity.amount())
        assertEquals("12,345.50", activity.cards()[0])
        activity.type("۱۰۰")
        assertEquals("100", activity.amount())
        // Negative, non-numeric and empty input all clear the cards; the input doubles as the
        // assertion message.
        for (input in listOf("-5", "abc", "")) {
            activity.type(input)
            assertEquals(input, listOf("-", "-", "-", "-"), activity.cards())
        }
    }

    @Test
    fun checkingAnotherCurrencyConvertsFromIt() {
        val activity = launch()
        activity.type("100")
        activity.selectors()[3].isChecked = true
        // From 100 USD the cards use 3.75 SAR, 0.376 BHD and 9.10 MAD per dollar.
        assertEquals(listOf("375.00", "37.60", "910.00", "100.00"), activity.cards())
    }

    @Test
    fun saveStoresTheChoiceAndRebuildsTheScreen() {
        val activity = launch()
        val dialog = activity.openSettings()
        val boxes = dialog.views<CheckBox>()
        assertEquals(16, boxes.size)
        assertEquals("SAR — الريال السعودي", boxes[0].text.toString())
        // The second radio button switches names to English, and existing box labels change at
        // once.
        dialog.views<RadioButton>()[1].isChecked = true
        assertEquals("SAR — Saudi Riyal", boxes[0].text.toString())

        boxes[0].isChecked = false
        boxes[8].isChecked = true
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // SAR is dropped, box index 8 adds Euro at the end, and the remaining order is kept.
        assertEquals(listOf("Bahraini Dinar", "Moroccan Dirham", "US Dollar", "Euro"), activity.names())
        assertTrue(activity.selectors()[0].isChecked)
        assertEquals(4, activity.cards().size)

        val restarted = launch()
        assertEquals(listOf("Bahraini Dinar", "Moroccan Dirham", "US Dollar", "Euro"), restarted.names())
    }

    @Test
    fun dialogKeepsTheListUnlessOneToEightAreSaved() {
        val activity = launch()
        val dialog = activity.openSettings()
        val boxes = dialog.views<CheckBox>()
        boxes.forEach { it.isChecked = false }
        // With nothing checked, saving shows a toast and the dialog stays open.
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("اختر عملة واحدة على الأقل", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // Nine boxes exceed the limit of eight, so saving is refused again.
        boxes.take(9).forEach { it.isChecked = true }
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("الحد الأقصى 8 عملات", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertEquals(4, activity.selectors().size)
        // Cancel writes nothing, so the stored key is still absent.
        assertFalse(prefs("currency_config").contains("selected_currencies"))
    }

    @Test
    fun storedChoiceDropsUnknownCodes() {
        prefs("currency_config").edit()
            .putString("selected_currencies", "XXX,GBP,EUR")
            .putString("names_language", "en")
            .commit()
        // The unknown code is dropped and the first remaining currency is checked.
        val activity = launch()
        assertEquals(listOf("British Pound", "Euro"), activity.names())
        assertTrue(activity.selectors()[0].isChecked)
    }
}
