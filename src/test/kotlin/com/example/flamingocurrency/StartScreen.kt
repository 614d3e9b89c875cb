package com.example.flamingocurrency

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: it opens MainActivity under Robolectric as Android would, with the rates
 * stand-in from stubs/ as its server, types an amount, prints what the screen shows and writes a
 * screenshot to target/screen.png. README: mvn -q test -Dtest=StartScreen [-Damount=250]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class StartScreen {
    @Test
    fun start() {
        val server = RatesServer.start(0, Path.of("stubs/rates.properties"))
        try {
            val activity = launch("http://127.0.0.1:${server.address.port}")
            val status = activity.awaitStatus()
            activity.type(System.getProperty("amount", "100"))
            println(activity.findViewById<TextView>(R.id.txtVersion).text)
            println("Amount: ${activity.amount()}")
            activity.selectors().zip(activity.cards()).forEach { (selector, card) ->
                println("${if (selector.isChecked) "(•)" else "( )"} ${selector.contentDescription}: $card")
            }
            println(status)

            val screen = activity.window.decorView
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(shot))
            File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        } finally {
            server.stop(0)
        }
    }
}
