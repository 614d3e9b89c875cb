package com.example.flamingocurrency

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests and the start share: they drive MainActivity under Robolectric as Android would.

fun prefs(name: String): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Points the rates fetch at the server (by default a port where nothing listens) and opens the screen. */
fun launch(server: String = "http://127.0.0.1:1"): MainActivity {
    prefs("currency_config").edit().putString("rates_server", server).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the fetch on the activity's own thread report back, and returns the status line. */
fun MainActivity.awaitStatus(): String {
    val status = findViewById<TextView>(R.id.txtRateStatus)
    repeat(400) {
        idle()
        if (!status.text.startsWith("جاري")) return status.text.toString()
        Thread.sleep(25)
    }
    error("The rates status never changed")
}

fun MainActivity.type(amount: String) = findViewById<EditText>(R.id.editAmount).setText(amount)

fun MainActivity.amount() = findViewById<EditText>(R.id.editAmount).text.toString()

fun ViewGroup.childViews() = (0 until childCount).map { getChildAt(it) }

fun MainActivity.selectors() = findViewById<ViewGroup>(R.id.currencyGroup).childViews().map { it as RadioButton }

/** Each card's amount, in display order. */
fun MainActivity.cards() = findViewById<ViewGroup>(R.id.resultsContainer).childViews()
    .flatMap { (it as ViewGroup).childViews() }
    .filterIsInstance<FrameLayout>()
    .map { (it.getChildAt(0) as TextView).text.toString() }
