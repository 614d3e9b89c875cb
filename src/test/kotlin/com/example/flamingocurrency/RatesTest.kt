/*
 * Runs MainActivity against a RatesServer on a free local port, or against no server, and checks
 * the status line, the converted cards and what is written to the exchange_rates preferences.
 */
package com.example.flamingocurrency

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatesTest {
    private var server: HttpServer? = null

    /**
     * Port 0 lets the server pick a free port; it is kept so stop can shut it down.
     */
    private fun standIn(table: Path = Path.of("stubs/rates.properties")) =
        "http://127.0.0.1:" + RatesServer.start(0, table).also { server = it }.address.port

    @After
    fun stop() {
        server?.stop(0)
    }

    @Test
    fun aFullAnswerIsUsedAndSaved() {
        val activity = launch(standIn())
        assertEquals("●  الأسعار محدثة من الإنترنت — 2026-12-16", activity.awaitStatus())
        activity.type("100")
        assertEquals(listOf("100.00", "10.05", "245.31", "26.66"), activity.cards())
        // The saved rate is stored as text and must match a ratio of two table figures to within
        // 1e-12.
        assertEquals(0.4392 / 1.165, prefs("exchange_rates").getString("BHD", null)!!.toDouble(), 1e-12)
    }

    @Test
    fun noServerKeepsTheBuiltInRates() {
        val activity = launch()
        assertEquals("لا يوجد اتصال — يتم استخدام الأسعار الاحتياطية", activity.awaitStatus())
        activity.type("100")
        assertEquals("10.03", activity.cards()[1])
    }

    @Test
    fun anIncompleteAnswerMergesNothing() {
        val saved = prefs("exchange_rates").edit()
        mapOf("SAR" to "4.0", "BHD" to "0.4", "MAD" to "10.0").forEach { (code, rate) -> saved.putString(code, rate) }
        saved.commit()
        val table = File.createTempFile("rates", ".properties")
        // The table minus its BHD line makes the answer lack one asked code.
        table.writeText(File("stubs/rates.properties").readLines().filterNot { it.startsWith("BHD=") }.joinToString("\n"))

        val activity = launch(standIn(table.toPath()))
        assertEquals("لا يوجد اتصال — يتم استخدام آخر أسعار محفوظة", activity.awaitStatus())
        activity.type("100")
        // The saved rates stay in use: 100 SAR at 4.0 per dollar gives 25.00 USD, 10.00 BHD and
        // 250.00 MAD.
        assertEquals(listOf("100.00", "10.00", "250.00", "25.00"), activity.cards())
        assertEquals("4.0", prefs("exchange_rates").getString("SAR", null))
    }

    @Test
    fun aListOfOnlyUsdAsksNothing() {
        prefs("currency_config").edit().putString("selected_currencies", "USD").commit()
        val activity = launch(standIn())
        assertEquals("●  الدولار الأمريكي هو عملة الأساس", activity.awaitStatus())
        // With only USD chosen no fetch runs, so no save time is written.
        assertFalse(prefs("exchange_rates").contains("saved_at"))
    }

    @Test
    fun savedRatesAreLaidOverTheBuiltInOnes() {
        prefs("exchange_rates").edit().putString("SAR", "4.0").putString("USD", "2.0").commit()
        val activity = launch()
        activity.type("100")
        // Saved SAR 4.0 replaces the built-in rate: BHD is 100 × 0.376 / 4 = 9.40, and USD shows
        // 100 / 4 = 25.00, so the saved USD 2.0 has no effect.
        assertEquals(listOf("100.00", "9.40", "227.50", "25.00"), activity.cards())
    }
}
