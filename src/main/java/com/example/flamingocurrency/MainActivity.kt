/*
 * A single-screen currency converter: the user types an amount in one chosen currency and sees it
 * converted into up to eight selected currencies, shown as flag cards in rows of two. Every rate
 * is stored as units per one US dollar, so a conversion divides by the source rate and multiplies
 * by each target rate. Rates start from built-in values, are overlaid with rates saved on the
 * device, and are then refreshed by a background HTTP fetch whose results are applied on the UI
 * thread. A settings dialog changes which currencies are shown and which language names them;
 * saving it persists the choice and rebuilds the selectors, the cards and the rates.
 */
package com.example.flamingocurrency

import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    /**
     * One supported currency: its code, its display names in both languages, and the flag drawable
     * used on selectors, cards and dialog rows.
     */
    data class CurrencyInfo(
        val code: String,
        val nameAr: String,
        val nameEn: String,
        val flagRes: Int
    )

    private lateinit var currencyGroup: RadioGroup
    private lateinit var editAmount: EditText
    private lateinit var txtRateStatus: TextView
    private lateinit var resultsContainer: LinearLayout
    private lateinit var btnSettings: TextView
    /**
     * Maps each shown currency code to the amount TextView inside its card; buildResultCards
     * clears and refills it, and updateResults writes through it.
     */
    private val resultViews = linkedMapOf<String, TextView>()
    /**
     * Maps generated RadioButton ids back to currency codes so the group's checked-change listener
     * can find which currency was picked.
     */
    private val radioIdToCurrency = linkedMapOf<Int, String>()
    /**
     * The currency the typed amount is in; it must stay one of selectedCurrencies, so every place
     * that changes that list falls back to its first entry.
     */
    private var selectedCurrency = "SAR"
    /**
     * Set while the amount watcher rewrites the field itself, so that the nested afterTextChanged
     * call returns at once.
     */
    private var isFormattingAmount = false

    /**
     * The full catalogue. Its order also sets the order of the dialog rows and of the saved
     * selection, because the dialog filters this list.
     */
    private val currencies = listOf(
        CurrencyInfo("SAR", "الريال السعودي", "Saudi Riyal", R.drawable.flag_saudi),
        CurrencyInfo("BHD", "الدينار البحريني", "Bahraini Dinar", R.drawable.flag_bahrain),
        CurrencyInfo("MAD", "الدرهم المغربي", "Moroccan Dirham", R.drawable.flag_morocco),
        CurrencyInfo("USD", "الدولار الأمريكي", "US Dollar", R.drawable.flag_usa),
        CurrencyInfo("AED", "الدرهم الإماراتي", "UAE Dirham", R.drawable.flag_uae),
        CurrencyInfo("KWD", "الدينار الكويتي", "Kuwaiti Dinar", R.drawable.flag_kuwait),
        CurrencyInfo("QAR", "الريال القطري", "Qatari Riyal", R.drawable.flag_qatar),
        CurrencyInfo("OMR", "الريال العماني", "Omani Rial", R.drawable.flag_oman),
        CurrencyInfo("EUR", "اليورو", "Euro", R.drawable.flag_eu),
        CurrencyInfo("GBP", "الجنيه الإسترليني", "British Pound", R.drawable.flag_uk),
        CurrencyInfo("JPY", "الين الياباني", "Japanese Yen", R.drawable.flag_japan),
        CurrencyInfo("CNY", "اليوان الصيني", "Chinese Yuan", R.drawable.flag_china),
        CurrencyInfo("TRY", "الليرة التركية", "Turkish Lira", R.drawable.flag_turkey),
        CurrencyInfo("EGP", "الجنيه المصري", "Egyptian Pound", R.drawable.flag_egypt),
        CurrencyInfo("JOD", "الدينار الأردني", "Jordanian Dinar", R.drawable.flag_jordan),
        CurrencyInfo("IQD", "الدينار العراقي", "Iraqi Dinar", R.drawable.flag_iraq)
    )

    /**
     * Built-in rates in units per one US dollar; USD is the base at 1.0.
     */
    private val fallbackRates: MutableMap<String, Double> = mutableMapOf(
        "USD" to 1.0,
        "SAR" to 3.75,
        "BHD" to 0.376,
        "MAD" to 9.10,
        "AED" to 3.6725,
        "KWD" to 0.307,
        "QAR" to 3.64,
        "OMR" to 0.385,
        "EUR" to 0.86,
        "GBP" to 0.74,
        "JPY" to 147.0,
        "CNY" to 7.12,
        "TRY" to 41.0,
        "EGP" to 48.0,
        "JOD" to 0.709,
        "IQD" to 1310.0
    )

    /**
     * The working rate table. It starts as a copy, so later overlays from storage or the network
     * leave fallbackRates unchanged.
     */
    private val rates = fallbackRates.toMutableMap()
    /**
     * A single worker thread, so overlapping refreshes run one after another rather than at the
     * same time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Lazy, because SharedPreferences needs the activity's context, which exists only after
     * construction; the first use is in onCreate.
     */
    private val ratePrefs: SharedPreferences by lazy {
        getSharedPreferences("exchange_rates", MODE_PRIVATE)
    }
    private val configPrefs: SharedPreferences by lazy {
        getSharedPreferences("currency_config", MODE_PRIVATE)
    }

    /**
     * Codes shown as selectors and cards, in display order, holding 1 to 8 entries; these four are
     * used when nothing valid has been saved.
     */
    private var selectedCurrencies = mutableListOf("SAR", "BHD", "MAD", "USD")
    private var namesLanguage = "ar"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        currencyGroup = findViewById(R.id.currencyGroup)
        editAmount = findViewById(R.id.editAmount)
        txtRateStatus = findViewById(R.id.txtRateStatus)
        resultsContainer = findViewById(R.id.resultsContainer)
        btnSettings = findViewById(R.id.btnSettings)

        // Shows the installed versionName through a format string resource.
        findViewById<TextView>(R.id.txtVersion).text =
            getString(
                R.string.version_format,
                packageManager.getPackageInfo(packageName, 0).versionName
            )

        // The order matters: the configuration decides which codes exist, saved rates must be
        // loaded before the cards compute values, and the cards need the selectors' chosen
        // currency.
        loadConfiguration()
        loadSavedRates()
        buildCurrencySelectors()
        buildResultCards()

        editAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Regroups the whole-number part with thousands commas as the user types, then
            // recomputes. Example: "1234567.8" becomes "1,234,567.8" and the cursor moves to the
            // end.
            override fun afterTextChanged(s: Editable?) {
                // Ignore the change made by setText below.
                if (isFormattingAmount) return
                val original = s?.toString().orEmpty()
                // An empty field skips formatting; updateResults then fails to parse it and resets
                // every card to "-".
                if (original.isBlank()) {
                    updateResults()
                    return
                }

                try {
                    // The finally block clears the flag even if setText throws, so that later
                    // edits are not ignored forever.
                    isFormattingAmount = true
                    // Arabic-Indic digits become ASCII and old commas are stripped, so an already
                    // formatted value regroups cleanly. Example: "١٢٣٤" becomes "1234", then
                    // "1,234".
                    val normalized = normalizeDigits(original).replace(",", "")
                    // Only the first dot splits the text. The fraction is kept as typed, so a
                    // trailing "." or "5." survives the rewrite.
                    val parts = normalized.split(".", limit = 2)
                    val whole = parts[0]
                    // Text that is not a valid Long, such as a part too long for Long or one
                    // holding letters, is left as it is; updateResults then decides whether it
                    // parses.
                    val formattedWhole = whole.toLongOrNull()
                        ?.let { String.format(Locale.US, "%,d", it) }
                        ?: whole
                    val formatted = if (parts.size > 1) "$formattedWhole.${parts[1]}" else formattedWhole

                    editAmount.setText(formatted)
                    editAmount.setSelection(formatted.length)
                } finally {
                    isFormattingAmount = false
                }
                updateResults()
            }
        })

        // An unknown id, such as -1 when the check is cleared, leaves the selection unchanged.
        currencyGroup.setOnCheckedChangeListener { _, checkedId ->
            selectedCurrency = radioIdToCurrency[checkedId] ?: return@setOnCheckedChangeListener
            updateResults()
        }

        btnSettings.setOnClickListener { showCurrencyConfiguration() }
        // Runs on every start. Until it finishes, the cards show the fallback or saved rates.
        updateRatesFromInternet()
    }

    /**
     * Reads the language and the comma-joined code list. Unknown codes are dropped and at most the
     * first 8 are kept; if none survive, the defaults stay.
     */
    private fun loadConfiguration() {
        namesLanguage = configPrefs.getString("names_language", "ar") ?: "ar"
        val saved = configPrefs.getString("selected_currencies", null)
        if (!saved.isNullOrBlank()) {
            val savedCodes = saved.split(",")
                .filter { code -> currencies.any { it.code == code } }
                .take(8)
            if (savedCodes.isNotEmpty()) {
                selectedCurrencies = savedCodes.toMutableList()
            }
        }
        // Keeps the invariant that the chosen input currency is one of the shown ones. Example:
        // saved "EUR,GBP" with the default "SAR" selects "EUR".
        if (selectedCurrency !in selectedCurrencies) {
            selectedCurrency = selectedCurrencies.first()
        }
    }

    /**
     * apply() writes asynchronously. The list is stored comma-joined, which loadConfiguration
     * splits again.
     */
    private fun saveConfiguration() {
        configPrefs.edit()
            .putString("selected_currencies", selectedCurrencies.joinToString(","))
            .putString("names_language", namesLanguage)
            .apply()
    }

    /**
     * Rebuilds the radio row from selectedCurrencies. Each button shows only a flag and carries
     * the currency name as its content description for accessibility.
     */
    private fun buildCurrencySelectors() {
        currencyGroup.removeAllViews()
        radioIdToCurrency.clear()

        selectedCurrencies.forEach { code ->
            val info = currencyInfo(code) ?: return@forEach
            val radio = RadioButton(this).apply {
                id = View.generateViewId()
                // Removes the radio circle, so the background drawable alone marks the checked
                // state.
                buttonDrawable = null
                background = ContextCompat.getDrawable(
                    this@MainActivity,
                    R.drawable.currency_selector_background
                )
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(10), dp(14), dp(10))
                minWidth = dp(72)
                minHeight = dp(62)
                text = ""
                contentDescription = currencyName(info)
                // setCompoundDrawables uses the drawable's own bounds, which is why scaledDrawable
                // sets them to 38×28 dp first.
                setCompoundDrawables(null, scaledDrawable(info.flagRes, 38, 28), null, null)
                // The button is checked before it is added, so the RadioGroup records it as the
                // checked id without firing a user selection.
                isChecked = code == selectedCurrency
            }

            currencyGroup.addView(
                radio,
                RadioGroup.LayoutParams(dp(76), dp(62)).apply {
                    marginEnd = dp(4)
                }
            )
            radioIdToCurrency[radio.id] = code
        }
    }

    /**
     * Lays out the cards two per row, 84 dp high, each cell taking equal weight. The results are
     * refilled at the end because the new TextViews start as "-".
     */
    private fun buildResultCards() {
        resultsContainer.removeAllViews()
        resultViews.clear()

        selectedCurrencies.chunked(2).forEachIndexed { rowIndex, rowCodes ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Forces left-to-right rows, so the first code of each pair sits on the left even
                // under a right-to-left locale.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                gravity = Gravity.CENTER
            }
            resultsContainer.addView(
                row,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(84)
                ).apply { if (rowIndex > 0) topMargin = dp(8) }
            )

            rowCodes.forEachIndexed { cellIndex, code ->
                val card = createResultCard(code)
                row.addView(
                    card,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        if (cellIndex == 0) marginEnd = dp(4) else marginStart = dp(4)
                    }
                )
            }

            // With an odd count, the last row gets an empty weighted Space, so its single card
            // keeps half width instead of stretching. Example: 5 codes make rows of 2, 2 and 1
            // plus a Space.
            if (rowCodes.size == 1) {
                row.addView(
                    Space(this),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginStart = dp(4)
                    }
                )
            }
        }
        updateResults()
    }

    /**
     * Builds one card: a centred bold amount text filling the frame, with a small flag pinned to
     * the top start corner. The amount view is registered in resultViews under the code.
     */
    private fun createResultCard(code: String): FrameLayout {
        // The code must exist in currencies. Every path that fills selectedCurrencies draws only
        // from that list or from the known defaults.
        val info = currencyInfo(code)!!
        return FrameLayout(this).apply {
            background = ContextCompat.getDrawable(
                this@MainActivity,
                R.drawable.result_card_background
            )

            val amount = TextView(this@MainActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
                maxLines = 1
                text = "-"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_primary))
                // Numbers such as "1,234.50" stay left-to-right even inside right-to-left text.
                textDirection = View.TEXT_DIRECTION_LTR
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
            }
            addView(amount)
            resultViews[code] = amount

            val flag = ImageView(this@MainActivity).apply {
                setImageResource(info.flagRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = currencyName(info)
            }
            addView(
                flag,
                FrameLayout.LayoutParams(dp(26), dp(18), Gravity.TOP or Gravity.START).apply {
                    marginStart = dp(6)
                    topMargin = dp(6)
                }
            )
        }
    }

    /**
     * Builds the settings dialog: a language choice, a scrolling checkbox for every catalogue
     * currency, and Save or Cancel. Nothing changes until Save passes validation.
     */
    private fun showCurrencyConfiguration() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }

        val languageTitle = TextView(this).apply {
            text = "لغة أسماء العملات / Currency names"
            textSize = 15f
            setPadding(0, dp(6), 0, dp(4))
        }
        root.addView(languageTitle)

        val languageGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val arabicLanguage = RadioButton(this).apply {
            id = View.generateViewId()
            text = "العربية"
            isChecked = namesLanguage == "ar"
        }
        val englishLanguage = RadioButton(this).apply {
            id = View.generateViewId()
            text = "English"
            isChecked = namesLanguage == "en"
        }
        languageGroup.addView(arabicLanguage)
        languageGroup.addView(englishLanguage)
        root.addView(languageGroup)

        val rule = TextView(this).apply {
            text = if (namesLanguage == "ar")
                "اختر من 1 إلى 8 عملات"
            else
                "Choose 1 to 8 currencies"
            textSize = 13f
            setPadding(0, dp(8), 0, dp(4))
        }
        root.addView(rule)

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val checkBoxes = linkedMapOf<String, CheckBox>()
        currencies.forEach { info ->
            val checkBox = CheckBox(this).apply {
                isChecked = info.code in selectedCurrencies
                textSize = 15f
                setPadding(0, dp(3), 0, dp(3))
                setCompoundDrawables(scaledDrawable(info.flagRes, 30, 22), null, null, null)
                compoundDrawablePadding = dp(8)
            }
            checkBoxes[info.code] = checkBox
            list.addView(checkBox)
        }

        // Switching the language radio only relabels the rows as a preview; namesLanguage itself
        // changes only on Save.
        fun refreshLabels(language: String) {
            currencies.forEach { info ->
                checkBoxes[info.code]?.text = "${info.code} — ${if (language == "ar") info.nameAr else info.nameEn}"
            }
            rule.text = if (language == "ar")
                "اختر من 1 إلى 8 عملات"
            else
                "Choose 1 to 8 currencies"
        }
        refreshLabels(namesLanguage)

        languageGroup.setOnCheckedChangeListener { _, checkedId ->
            val language = if (checkedId == arabicLanguage.id) "ar" else "en"
            refreshLabels(language)
        }

        // A fixed height of 390 dp keeps the long checkbox list scrolling inside the dialog.
        root.addView(
            ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(390)
            )
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle("⚙  Configuration")
            .setView(root)
            .setNegativeButton("إلغاء / Cancel", null)
            .setPositiveButton("حفظ / Save", null)
            .create()

        // The Save handler is attached after show, replacing the default click action, so an
        // invalid choice shows a toast and leaves the dialog open instead of closing it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Codes are taken in catalogue order, not click order, so that order is what gets
                // saved and displayed.
                val chosen = currencies.filter { checkBoxes[it.code]?.isChecked == true }.map { it.code }
                when {
                    chosen.isEmpty() -> return@setOnClickListener Toast.makeText(this, "اختر عملة واحدة على الأقل", Toast.LENGTH_SHORT).show()
                    chosen.size > 8 -> return@setOnClickListener Toast.makeText(this, "الحد الأقصى 8 عملات", Toast.LENGTH_SHORT).show()
                }

                // After validation, the state is committed, persisted, and the whole screen is
                // rebuilt from the new selection before fresh rates are fetched.
                selectedCurrencies = chosen.toMutableList()
                namesLanguage = if (arabicLanguage.isChecked) "ar" else "en"
                if (selectedCurrency !in selectedCurrencies) {
                    selectedCurrency = selectedCurrencies.first()
                }
                saveConfiguration()
                loadSavedRates()
                buildCurrencySelectors()
                buildResultCards()
                updateRatesFromInternet()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Shows a "refreshing" status, then fetches USD-based rates for the shown non-USD codes on the
     * worker thread. On success it stores and applies them; on any failure it keeps the current
     * rates and reports whether saved or built-in values are in use.
     */
    private fun updateRatesFromInternet() {
        txtRateStatus.text = "جاري تحديث أسعار الصرف من الإنترنت..."
        txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        val quoteCurrencies = selectedCurrencies.filter { it != "USD" }
        // If only USD is shown, no request is needed, because its rate is 1 by definition.
        if (quoteCurrencies.isEmpty()) {
            rates["USD"] = 1.0
            txtRateStatus.text = "●  الدولار الأمريكي هو عملة الأساس"
            txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.green_online))
            updateResults()
            return
        }

        executor.execute {
            try {
                // Builds the comma-separated list of lowercase codes for the query. Example: [SAR,
                // EUR] becomes "sar,eur".
                val quotes = quoteCurrencies.joinToString(",") { it.lowercase(Locale.US) }
                // The "rates_server" setting can point the fetch at another server, such as a
                // stand-in on this machine.
                val server = configPrefs.getString("rates_server", "https://api.frankfurter.dev")
                val url = URL("$server/v2/rates?base=usd&quotes=$quotes")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 7_000
                    readTimeout = 7_000
                }

                // The connection is closed in finally, whether reading succeeds or a non-2xx
                // status throws; either failure reaches the outer catch.
                val json = try {
                    if (connection.responseCode !in 200..299) {
                        throw Exception("HTTP ${connection.responseCode}")
                    }

                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }

                // The body must be a JSON array of objects with "quote" and "rate". Each quote is
                // upper-cased to match the catalogue codes, and a malformed row throws into the
                // catch.
                val table = JSONArray(json)
                val newRates = mutableMapOf("USD" to 1.0)
                for (i in 0 until table.length()) {
                    val row = table.getJSONObject(i)
                    newRates[row.getString("quote").uppercase(Locale.US)] = row.getDouble("rate")
                }
                // All requested codes must be present; a partial answer is treated as a failure
                // rather than mixed with older rates.
                if (quoteCurrencies.any { !newRates.containsKey(it) }) throw Exception("Incomplete rates")

                // Runs on the worker thread, before the UI update. Any rates the response returns
                // are written to storage.
                saveRates(newRates)
                // The date is taken from the first row only, and is blank when it is missing.
                val rateDate = if (table.length() > 0) table.getJSONObject(0).optString("date", "") else ""

                // The shared rates map and the views are touched only on the UI thread.
                runOnUiThread {
                    rates.putAll(newRates)
                    txtRateStatus.text = if (rateDate.isBlank())
                        "●  الأسعار محدثة من الإنترنت"
                    else
                        "●  الأسعار محدثة من الإنترنت — $rateDate"
                    txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.green_online))
                    updateResults()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Only checks whether every shown code has a stored value, to pick the status
                    // wording. The rates map already holds whatever loadSavedRates applied.
                    val hasSaved = quoteCurrencies.all { ratePrefs.contains(it) }
                    txtRateStatus.text = if (hasSaved)
                        "لا يوجد اتصال — يتم استخدام آخر أسعار محفوظة"
                    else
                        "لا يوجد اتصال — يتم استخدام الأسعار الاحتياطية"
                    txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.orange_offline))
                    updateResults()
                }
            }
        }
    }

    /**
     * Each rate is stored as a string under its code, together with a save timestamp in
     * milliseconds.
     */
    private fun saveRates(newRates: Map<String, Double>) {
        val editor = ratePrefs.edit()
        newRates.forEach { (code, rate) -> editor.putString(code, rate.toString()) }
        editor.putLong("saved_at", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Overlays stored rates onto the working table and ignores missing or unparsable entries, so
     * unsaved codes keep their current rate.
     */
    private fun loadSavedRates() {
        (currencies.map { it.code } + "USD").distinct().forEach { code ->
            ratePrefs.getString(code, null)?.toDoubleOrNull()?.let { rates[code] = it }
        }
        // Keeps USD as the base even if storage held a different value for it.
        rates["USD"] = 1.0
    }

    /**
     * Parses the field after normalising its digits and removing commas. An empty, invalid or
     * negative amount resets the cards.
     */
    private fun updateResults() {
        val input = normalizeDigits(editAmount.text.toString())
            .replace(",", "")
            .trim()
            .toDoubleOrNull()

        if (input == null || input < 0) {
            clearResults()
            return
        }

        // A missing or zero source rate leaves the cards unchanged rather than dividing by zero.
        val selectedRate = rates[selectedCurrency] ?: return
        if (selectedRate == 0.0) return
        // Converts to US dollars first. Example: 375 SAR / 3.75 = 100 USD; then BHD 100 × 0.376
        // shows "37.60".
        val usdAmount = input / selectedRate

        selectedCurrencies.forEach { code ->
            val rate = rates[code] ?: 0.0
            // A code with no rate shows "0.00".
            resultViews[code]?.text = styledNumber(usdAmount * rate)
        }
    }

    /**
     * Formats with two decimals and US separators, then shrinks and greys the decimal part.
     * Example: 1234.5 gives "1,234.50", with the span covering ".50" from index 5.
     */
    private fun styledNumber(value: Double): SpannableString {
        val formatted = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(value)
        val spannable = SpannableString(formatted)
        val separator = formatted.lastIndexOf('.')
        // Always true for this pattern, which always prints a decimal point.
        if (separator >= 0) {
            spannable.setSpan(
                RelativeSizeSpan(0.62f),
                separator,
                formatted.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_secondary)),
                separator,
                formatted.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * Maps Arabic-Indic and Persian digits to ASCII by their position in each string, and leaves
     * other characters untouched.
     */
    private fun normalizeDigits(value: String): String {
        val arabic = "٠١٢٣٤٥٦٧٨٩"
        val persian = "۰۱۲۳۴۵۶۷۸۹"
        return buildString {
            value.forEach { character ->
                val arabicIndex = arabic.indexOf(character)
                val persianIndex = persian.indexOf(character)
                when {
                    arabicIndex >= 0 -> append(arabicIndex)
                    persianIndex >= 0 -> append(persianIndex)
                    else -> append(character)
                }
            }
        }
    }

    /**
     * Shows "-" on every card, as a freshly built card does.
     */
    private fun clearResults() {
        resultViews.values.forEach { it.text = "-" }
    }

    private fun currencyInfo(code: String) = currencies.find { it.code == code }

    /**
     * Picks the name in the language currently saved in namesLanguage.
     */
    private fun currencyName(info: CurrencyInfo) =
        if (namesLanguage == "ar") info.nameAr else info.nameEn

    /**
     * mutate() gives this flag its own drawable instance. The bounds are set in pixels because
     * setCompoundDrawables draws using them.
     */
    private fun scaledDrawable(resId: Int, widthDp: Int, heightDp: Int): Drawable? =
        ContextCompat.getDrawable(this, resId)?.mutate()?.apply {
            setBounds(0, 0, dp(widthDp), dp(heightDp))
        }

    /**
     * Converts dp to pixels and truncates. Example: at density 2.75, dp(14) gives 38.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Interrupts any fetch in progress and stops the worker, so no new work starts after the
        // activity is gone.
        executor.shutdownNow()
        super.onDestroy()
    }
}
