/*
 * Runs the app through Phone against an in-process ProyectoRp and checks each way of pairing and
 * each answer the PC can give. setUp gives each test a fresh Phone with permissions granted and a
 * new PC. The phone is paired in one of three ways: by writing server and clave to the preferences
 * before opening (pair), by the link from pc.enlace(), or by mDNS through phone.pc. The PC's
 * orders change how it answers later reports. The tests poll the service's info text, the tally
 * view and the PC's stored reports with phone.until. tearDown destroys the service and stops the
 * PC.
 */
package com.obdevel.camrp

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Vibrator
import android.widget.TextView
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import proyectorp.ProyectoRp

/** The phone with the Proyecto RP stand-in in-process: pairing, finding it, reports and sending. */
@RunWith(RobolectricTestRunner::class)
class PcTest {
    private lateinit var phone: Phone
    private lateinit var pc: ProyectoRp
    private val prefs get() = phone.app.getSharedPreferences("camrp", 0)
    /**
     * The service's info text, or null while no service runs.
     */
    private val info get() = phone.service?.info

    @Before fun setUp() {
        phone = Phone()
        phone.grant()
        pc = ProyectoRp(0)
    }

    @After fun tearDown() {
        phone.destroy()
        pc.stop()
    }

    /**
     * Must run before phone.open so the service starts already paired.
     */
    private fun pair() = prefs.edit().putString("server", "127.0.0.1:${pc.port()}").putString("clave", pc.clave()).apply()

    @Test fun pairedByLinkItReportsUntilThreeReportsFail() {
        val activity = phone.open(Intent(Intent.ACTION_VIEW, Uri.parse(pc.enlace()))).get()
        // Accepts the pairing dialog that the link raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val status = activity.findViewById<TextView>(R.id.status)
        // Allows 15 s rather than the default 10 s for the first report to arrive.
        assertTrue(phone.until(15.0) { pc.informes.isNotEmpty() && status.text.startsWith("Conectada") })
        val informe = pc.informes.values.single()
        // Camera 0 is the back camera in Phone, and Phone's battery broadcast gives a level of 80
        // out of 100.
        assertEquals("Trasera 0", informe.getString("lente"))
        assertEquals(80, informe.getInt("bateria"))
        // With the PC gone, reports fail. The server must then be cleared while the clave is kept.
        pc.stop()
        assertTrue(phone.until(15.0) { prefs.getString("server", "") == "" })
        assertEquals(pc.clave(), prefs.getString("clave", ""))
    }

    @Test fun foundByMdnsItWaitsForTheOperatorWhoRefusesOrAllows() {
        // Set before opening so Phone's mDNS answers the app's first discovery.
        phone.pc = InetSocketAddress(InetAddress.getLoopbackAddress(), pc.port())
        phone.open()
        assertTrue(phone.until(15.0) { info?.startsWith("Pulsa «Permitir» en Proyecto RP") == true })
        pc.orden("rechazar")
        assertTrue(phone.until { info?.startsWith("Proyecto RP no permitió esta cámara.") == true })
        // Closed and opened again, the PC asks anew.
        pc.stop()
        pc = ProyectoRp(0)
        phone.pc = InetSocketAddress(InetAddress.getLoopbackAddress(), pc.port())
        assertTrue(phone.until(15.0) { info?.startsWith("Pulsa «Permitir» en Proyecto RP") == true })
        pc.orden("permitir")
        assertTrue(phone.until { info == "Conectada. La cámara está apagada en la Salida a OBS" })
        assertEquals(pc.clave(), prefs.getString("clave", ""))
    }

    @Test fun theAnswerToEachReportSetsTheStateAnd401ForgetsTheClave() {
        pair()
        phone.open()
        assertTrue(phone.until { info == "Conectada. La cámara está apagada en la Salida a OBS" })
        pc.orden("activa si")
        // Active but with no receiver yet, the PC's answer yields a different info text.
        assertTrue(phone.until { info == "Conectada. Falta añadirla en Proyecto RP: «＋ Cámara», en la O" })
        pc.orden("receptor")
        pc.orden("aire si")
        pc.orden("lugar Plató")
        // With a receiver, on air and with a place, info is just "Conectada", and the service
        // holds alAire and lugar.
        assertTrue(phone.until { info == "Conectada" && phone.service!!.alAire && phone.service!!.lugar == "Plató" })
        pc.informes.clear()
        // This phone's report is cleared and pc.maximo other reports fill the PC, so its answer
        // reports it as full.
        repeat(pc.maximo) { pc.informes["otro$it"] = JSONObject() }
        assertTrue(phone.until { info == "Ya hay 4 cámaras conectadas a Proyecto RP: espera a que se libere una" })
        // After olvidar, the answer makes the app forget the clave, which the preferences then
        // hold as empty.
        pc.orden("olvidar")
        assertTrue(phone.until { info == "Proyecto RP olvidó esta cámara: pide permiso otra vez" })
        assertEquals("", prefs.getString("clave", ""))
    }

    @Test fun aFreshPedidoSendsAnOfferAndTheTallyFollows() {
        pair()
        pc.orden("receptor")
        val activity = phone.open().get()
        val tally = activity.findViewById<TextView>(R.id.tally)
        assertTrue(phone.until { info == "Conectada. La cámara está apagada en la Salida a OBS" })
        pc.orden("activa si")
        // The tally reads LISTA once the PC is active with a receiver, and the offer checked below
        // has been sent by then.
        assertTrue(phone.until { tally.text == "●  LISTA" })
        val sdp = pc.oferta
        // Takes the video payload type from the m=video line and checks that it maps to H264 at
        // 90000. Payload 111 must carry stereo in its fmtp line.
        val video = Regex("m=video \\d+ \\S+ (\\d+)").find(sdp)!!.groupValues[1]
        assertTrue(sdp.contains("a=rtpmap:$video H264/90000"))
        assertTrue(Regex("a=fmtp:111 .*;stereo=1;sprop-stereo=1").containsMatchIn(sdp))
        // Becoming ready vibrates for 150 ms.
        assertEquals(150L, shadowOf(phone.app.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(title().startsWith("Lista · "))
        pc.orden("aire si")
        pc.orden("lugar Plató")
        assertTrue(phone.until { tally.text == "●  AL AIRE · PLATÓ" })
        assertEquals("● AL AIRE · Plató", title())
        assertEquals(Color.parseColor("#E74C3C"), (activity.findViewById<android.view.View>(R.id.root).background as ColorDrawable).color)
    }

    /**
     * Title of the service's notification with id 1.
     */
    private fun title(): String {
        val nm = phone.service!!.getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE)!!
    }
}
