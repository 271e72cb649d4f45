/*
 * Drives MainActivity through Phone under Robolectric. Each test opens the app with running(),
 * taps a control through the helpers, then checks the result in the views, the shared preferences,
 * the running CameraService or the reports of an in-process ProyectoRp. Phone ticks the main
 * looper and carries out service starts, stops and binds, so every check that depends on the
 * service polls with phone.until instead of asserting at once. Private CameraService fields are
 * read by reflection through field. setUp makes a fresh Phone for each test, and tearDown destroys
 * it and stops any ProyectoRp that running started.
 */
package com.obdevel.camrp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.webrtc.AudioTrack
import org.webrtc.RtpSender
import org.webrtc.SurfaceViewRenderer
import proyectorp.ProyectoRp

/** Each control of the screen and the notification, from its tap to its result. */
@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private lateinit var phone: Phone
    /**
     * Set only when running pairs the app with a PC; tearDown stops it if so.
     */
    private var pc: ProyectoRp? = null
    /**
     * The app's own preferences file, used directly so a test can preset pairing before opening
     * and can check what a control saved.
     */
    private val prefs get() = phone.app.getSharedPreferences("camrp", 0)
    /**
     * Throws when no service is up, so use it only after running() or another wait that proved the
     * service exists.
     */
    private val svc get() = phone.service!!

    @Before fun setUp() { phone = Phone() }

    @After fun tearDown() {
        phone.destroy()
        pc?.stop()
    }

    private fun <T : View> MainActivity.view(id: Int) = findViewById<T>(id)
    private fun MainActivity.click(id: Int) = view<View>(id).performClick()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Clicks the latest dialog's positive button, then ticks once so any service start or stop
     * that the click asked for is carried out.
     */
    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { phone.tick() }
    /**
     * findViewsWithText matches by substring and ignores case, so the exact-text filter keeps "24"
     * from also catching a longer label. single throws if no button, or more than one, matches.
     */
    private fun tap(option: String) = ArrayList<View>().also { shadowOf(dialog()).view.findViewsWithText(it, option, View.FIND_VIEWS_WITH_TEXT) }
        .filterIsInstance<RadioButton>().single { it.text == option }.performClick()
    private fun MainActivity.viewfinder() = view<SurfaceViewRenderer>(R.id.viewfinder)
    /**
     * Reads a private field declared on CameraService itself, not on a superclass. The cast is
     * unchecked, so a wrong T fails only where the value is used.
     */
    private fun <T> field(name: String) = CameraService::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(svc) as T

    /** Opened with the permissions granted, the service running and bound; with [reporting], paired to a PC. */
    private fun running(reporting: Boolean = false, sending: Boolean = false): MainActivity {
        // Granted before the activity opens, so the activity finds the permissions from its start.
        phone.grant()
        if (reporting || sending) {
            val pc = ProyectoRp(0).also { pc = it }
            // Server and clave are saved before the activity opens, so the service starts already
            // paired.
            prefs.edit().putString("server", "127.0.0.1:${pc.port()}").putString("clave", pc.clave()).apply()
            // These orders are given before the phone opens. The wait below then also requires
            // svc.sending.
            if (sending) { pc.orden("receptor"); pc.orden("activa si") }
        }
        val activity = phone.open().get()
        // A frame in the viewfinder shows the camera is capturing. The sending and connected flags
        // are required only when they were asked for.
        assertTrue(phone.until { activity.viewfinder().frame != null && (!sending || svc.sending) && (!reporting || svc.connected) })
        return activity
    }

    /**
     * running() has already started the service, so the first click stops it and the second starts
     * it again. The label, icon and background color are checked after each click.
     */
    @Test fun startButtonStopsAndStartsTheService() {
        val a = running()
        val button = a.view<ImageButton>(R.id.btnStart)
        // The background is a RippleDrawable whose layer 0 is a GradientDrawable; this reads that
        // layer's fill color.
        fun color() = ((button.background as RippleDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor
        a.click(R.id.btnStart)
        // until is needed because the stop reaches Phone as a recorded stopService, which only
        // tick carries out.
        assertTrue(phone.until { !CameraService.running && button.contentDescription == "Iniciar" })
        assertEquals(R.drawable.ic_iniciar, shadowOf(button.drawable).createdFromResId)
        assertEquals(Color.parseColor("#2ECC71"), color())
        a.click(R.id.btnStart)
        assertTrue(phone.until { CameraService.running && button.contentDescription == "Detener" })
        assertEquals(R.drawable.ic_detener, shadowOf(button.drawable).createdFromResId)
        assertEquals(Color.parseColor("#E74C3C"), color())
    }

    @Test fun lensButtonGoesToTheNextCameraAndKeepsIt() {
        val a = running(sending = true)
        a.click(R.id.btnLens)
        // From back camera 0 the next camera is front camera 1, as Phone sets them up, and the
        // status line names it.
        assertTrue(phone.until { a.view<TextView>(R.id.status).text.endsWith("· Frontal 1") })
        // After a stop and a new start, the service must come up again on lens "1" rather than the
        // default camera.
        a.click(R.id.btnStart)
        assertTrue(phone.until { !CameraService.running })
        a.click(R.id.btnStart)
        assertTrue(phone.until { phone.service?.lens == "1" })
    }

    @Test fun qualityAppliesToTheCameraAndTheSenderOrIsOnlySaved() {
        val a = running(sending = true)
        a.click(R.id.btnCalidad)
        // Both choices are made in the one open dialog: first a resolution, then a frame rate.
        tap("720p")
        tap("24")
        assertEquals("720p\n24 fps", a.view<TextView>(R.id.btnCalidad).text.toString())
        // Capture at 720p shows up as a frame 1280 wide after rotation.
        assertTrue(phone.until { a.viewfinder().frame?.rotatedWidth == 1280 })
        // Reads the first encoding of the service's private video RtpSender again on each poll.
        val encoding = { field<RtpSender>("videoSender").parameters.encodings[0] }
        assertTrue(phone.until { encoding().maxBitrateBps == 2_975_000 && encoding().maxFramerate == 24 })
        // With the service stopped, the quality choice can only be saved. The frame rate chosen
        // earlier stays in the label.
        a.click(R.id.btnStart)
        assertTrue(phone.until { !CameraService.running })
        a.click(R.id.btnCalidad)
        tap("480p")
        // The preference holds the number alone: "480" for the option "480p".
        assertEquals("480", prefs.getString("res", ""))
        assertEquals("480p\n24 fps", a.view<TextView>(R.id.btnCalidad).text.toString())
    }

    @Test fun microphoneButtonMutesTheTrackAndTheReportSaysSo() {
        val a = running(reporting = true)
        // While the service runs, the click disables its audio track at once, with no wait.
        a.click(R.id.btnAudio)
        assertFalse(field<AudioTrack>("audioTrack").enabled())
        assertEquals(R.drawable.ic_micro_off, shadowOf(a.view<ImageButton>(R.id.btnAudio).drawable).createdFromResId)
        // The single report the PC holds must come to say audio false. Reports arrive over time,
        // hence until.
        assertTrue(phone.until { pc!!.informes.values.single().getBoolean("audio") == false })
        a.click(R.id.btnAudio)
        assertTrue(field<AudioTrack>("audioTrack").enabled())
        a.click(R.id.btnStart)
        assertTrue(phone.until { !CameraService.running })
        // With no service running, the click is only saved to the audio preference and shown in
        // the icon.
        a.click(R.id.btnAudio)
        assertFalse(prefs.getBoolean("audio", true))
        assertEquals(R.drawable.ic_micro_off, shadowOf(a.view<ImageButton>(R.id.btnAudio).drawable).createdFromResId)
    }

    @Test fun settingsAreSavedOnlyWhenChangedAndHandedToTheService() {
        val a = running(reporting = true)
        // Fills the settings dialog, whose EditTexts sit at children 1, 3 and 4 of the dialog view
        // for name, server and clave. A null argument leaves that box as it was.
        fun settings(name: String, server: String? = null, clave: String? = null) {
            a.click(R.id.btnServer)
            val box = shadowOf(dialog()).view as ViewGroup
            (box.getChildAt(1) as EditText).setText(name)
            server?.let { (box.getChildAt(3) as EditText).setText(it) }
            clave?.let { (box.getChildAt(4) as EditText).setText(it) }
            confirm()
        }
        // An empty name saves nothing under "name" and keeps the connection.
        settings("")
        assertNull(prefs.getString("name", null))
        assertTrue(svc.connected)
        // A server given without a port is stored with 8899, so "localhost" becomes
        // "localhost:8899". Changing the server and the clave drops the connection to the test PC.
        settings("Cámara 2", "localhost", "k1")
        assertEquals("Cámara 2", svc.name)
        assertEquals("localhost:8899", svc.server)
        assertEquals("k1", prefs.getString("clave", ""))
        assertFalse(svc.connected)
    }

    @Test fun pairingLinkIsSavedOnConfirmAndOneWithoutClaveIsRefused() {
        // The link carries a host and a clave but no port, so the saved server gets 8899. confirm
        // accepts the pairing dialog the link raises.
        val controller = phone.open(Intent(Intent.ACTION_VIEW, Uri.parse("camrp://localhost/?clave=abc")))
        confirm()
        assertEquals("localhost:8899", prefs.getString("server", ""))
        assertEquals("abc", prefs.getString("clave", ""))
        // A second link, sent to the running activity without a clave, is refused with a toast and
        // leaves the saved server unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("camrp://otro:9000/")))
        assertEquals("El enlace no trae la dirección o la clave", ShadowToast.getTextOfLatestToast())
        assertEquals("localhost:8899", prefs.getString("server", ""))
    }

    @Test fun darkModeDimsAndDetachesThePreviewUntilTapped() {
        val a = running()
        // Dark mode shows the dark overlay, sets window brightness to 0.01 and keeps the screen
        // on.
        a.click(R.id.btnDark)
        assertEquals(View.VISIBLE, a.view<View>(R.id.dark).visibility)
        assertEquals(0.01f, a.window.attributes.screenBrightness)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The frame is cleared and the test waits 0.3 s; if it is still null, no new frame reached
        // the viewfinder while dark.
        a.viewfinder().frame = null
        phone.until(0.3) { false }
        assertNull(a.viewfinder().frame)
        // Tapping the overlay hides it, returns brightness to -1 (the window default), clears
        // keep-screen-on and lets frames arrive again.
        a.click(R.id.dark)
        assertEquals(View.GONE, a.view<View>(R.id.dark).visibility)
        assertEquals(-1f, a.window.attributes.screenBrightness)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertTrue(phone.until { a.viewfinder().frame != null })
    }

    @Test fun closeWarnsWhileSendingThenStopsAndCloses() {
        val a = running(sending = true)
        // While sending, closing first asks with this message. Confirming stops the service and
        // finishes the activity.
        a.click(R.id.btnCerrar)
        assertEquals("Está enviando a OBS: la transmisión se queda sin cámara.", shadowOf(dialog()).message)
        confirm()
        assertTrue(phone.until { !CameraService.running })
        assertTrue(a.isFinishing)
    }

    @Test fun notificationOpensTheAppAndItsActionStopsTheService() {
        running()
        // The notification the service last posted as foreground. Its content intent opens
        // MainActivity and its first action stops the service.
        val notification = shadowOf(svc).lastForegroundNotification
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(phone.app).nextStartedActivity.component!!.className)
        assertEquals("Detener", notification.actions[0].title)
        notification.actions[0].actionIntent.send()
        assertTrue(phone.until { !CameraService.running })
    }

    @Test fun uprightFramesAreTurnedWithTheLastLandscapeRotation() {
        val a = running()
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        // The back camera has sensor orientation 90, so at ROTATION_270 the capturer turns frames
        // by (90 - 270 + 360) % 360 = 180. At ROTATION_0 it would give 90. The viewfinder must
        // still show 180, with a frame 1920 wide, after 0.3 s.
        display.setRotation(Surface.ROTATION_270)
        assertTrue(phone.until { a.viewfinder().frame?.rotation == 180 })
        display.setRotation(Surface.ROTATION_0)
        phone.until(0.3) { false }
        assertEquals(180, a.viewfinder().frame!!.rotation)
        assertEquals(1920, a.viewfinder().frame!!.rotatedWidth)
    }

    @Test fun rootKeepsClearOfTheSystemBarsAndTheCutout() {
        val root = phone.open().get().view<View>(R.id.root)
        // System bars of 24 at the top and 48 at the bottom, plus a cutout of 30 on the left, give
        // padding 34, 28, 4, 52. That is each side's combined inset plus 4: 30+4, 24+4, 0+4, 48+4.
        root.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build())
        assertEquals(listOf(34, 28, 4, 52), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }
}
