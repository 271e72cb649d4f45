/*
 * Runs one long session through Phone.until with a predicate that never holds, so the loop lasts
 * the whole time and each pass only reports. Each pass answers the latest dialog if it is showing,
 * prints the status, tally and quality texts with the start button's description when they change,
 * and prints new toasts and new log entries. After the loop, the decor view is drawn into a bitmap
 * and saved as a PNG, and then the service is destroyed.
 */
package com.obdevel.camrp

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.TextView
import java.io.File
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start (README): runs the app under Robolectric as a phone would, for -Dsegundos (60), from its
 * launcher or from the link -Denlace; mDNS offers "Proyecto RP" at -Dpc (host:port). It prints the screen's
 * state each time it changes, the dialogs (the pairing one confirmed, as its user would), the messages and
 * the app's log, and ends writing the screen to -Dpng (target/pantalla.png). The tests leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land")
class Start {
    @Test fun run() {
        val phone = Phone()
        phone.grant()
        // The host is everything before the last colon and the port everything after it, so
        // "host:8899" gives port 8899. A missing or non-numeric port throws.
        System.getProperty("pc")?.let { phone.pc = InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
        val intent = System.getProperty("enlace")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setClass is needed because the launcher intent names no component.
        val activity = phone.open(intent.setClass(phone.app, MainActivity::class.java)).get()
        val views = listOf(R.id.status, R.id.tally, R.id.btnCalidad).map { activity.findViewById<TextView>(it) }
        var shown = ""
        var toast: String? = null
        var logged = 0
        phone.until(System.getProperty("segundos", "60").toDouble()) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The isShowing check keeps a dialog already answered from being printed or clicked
            // again.
            if (dialog?.isShowing == true) {
                println("Diálogo: ${shadowOf(dialog).title} · ${shadowOf(dialog).message}")
                // Only the pairing dialog is confirmed; any other dialog is dismissed so the run
                // goes on.
                if (shadowOf(dialog).title == "¿Emparejar con Proyecto RP?") {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                } else dialog.dismiss()
            }
            val now = views.joinToString(" | ") { it.text.toString().replace('\n', ' ') } +
                " | " + activity.findViewById<android.view.View>(R.id.btnStart).contentDescription
            // Printed only when the joined line differs from the last one printed.
            if (now != shown) println(now.also { shown = it })
            if (ShadowToast.getTextOfLatestToast() != toast) println("Aviso: ${ShadowToast.getTextOfLatestToast().also { toast = it }}")
            // logged counts the entries printed so far, so each pass prints only the new ones.
            ShadowLog.getLogsForTag("RPcam").drop(logged).forEach { println("Log: ${it.msg}"); logged++ }
            false
        }
        val screen = activity.window.decorView
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(png))
        val file = File(System.getProperty("png", "target/pantalla.png"))
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: ${file.absolutePath}")
        phone.destroy()
    }
}
