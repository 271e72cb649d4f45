/*
 * Shows the camera preview and controls for the foreground CameraService, and sends settings to
 * it. The activity binds to the service in onStart and unbinds in onStop. On connection it
 * initialises the SurfaceViewRenderer with the service's EGL context and registers a listener.
 * Every change, whether from the service or from a button, ends in refresh(), which repaints the
 * buttons, tally, background and status and attaches the current video track to the viewfinder.
 * While no service is bound, audio, quality and connection changes are written only to the "camrp"
 * SharedPreferences.
 */
package com.obdevel.camrp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class MainActivity : Activity() {
    private lateinit var viewfinder: SurfaceViewRenderer
    private lateinit var tally: TextView
    private lateinit var status: TextView
    private lateinit var btnStart: ImageButton
    private lateinit var btnAudio: ImageButton
    private lateinit var btnCalidad: Button
    private lateinit var dark: TextView

    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected, so handlers
     * use service?. and fall back to prefs.
     */
    private var service: CameraService? = null
    /**
     * rendererReady records that viewfinder.init has run, so release() and addSink are only used
     * on an initialised renderer. rendererEgl remembers which EglBase it was initialised with.
     */
    private var rendererReady = false
    private var rendererEgl: EglBase? = null

    /**
     * Registered on each connection and removed in onStop, so a stopped activity is not repainted.
     */
    private val listener = CameraService.Listener { refresh() }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = (binder as CameraService.LocalBinder).service
            service = svc
            svc.addListener(listener)
            // Re-initialises only when the service has a different EglBase than the one the
            // renderer already uses. Detaching first stops the old track from pushing frames into
            // a renderer that is being released.
            if (rendererEgl !== svc.egl) {
                detachViewfinder()
                if (rendererReady) viewfinder.release()
                viewfinder.init(svc.egl.eglBaseContext, null)
                viewfinder.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                rendererReady = true
                rendererEgl = svc.egl
            }
            refresh()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            detachViewfinder()
            service = null
            refresh()
        }
    }

    /**
     * Re-fetched on every access. Keys used here are server, clave, name, audio, res and cuadros.
     */
    private val prefs: SharedPreferences get() = getSharedPreferences("camrp", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewfinder = findViewById(R.id.viewfinder)
        tally = findViewById(R.id.tally)
        status = findViewById(R.id.status)
        btnStart = findViewById(R.id.btnStart)
        btnAudio = findViewById(R.id.btnAudio)
        btnCalidad = findViewById(R.id.btnCalidad)
        dark = findViewById(R.id.dark)

        apartarDeLasBarras()

        btnStart.setOnClickListener {
            // Decides from the static running flag, not from the binding, so it works before
            // onServiceConnected arrives.
            if (CameraService.running) stopService(Intent(this, CameraService::class.java))
            else startCamera()
            // Repaints again after 300 ms so the button reflects CameraService.running once the
            // start or stop request has had time to change it.
            btnStart.postDelayed({ refresh() }, 300)
        }
        findViewById<ImageButton>(R.id.btnLens).setOnClickListener { service?.nextLens() }
        btnCalidad.setOnClickListener { askCalidad() }
        findViewById<ImageButton>(R.id.btnCerrar).setOnClickListener { askCerrar() }
        btnAudio.setOnClickListener {
            val svc = service
            // Bound: toggles the live service. Unbound: flips the stored default, which starts as
            // true.
            if (svc != null) svc.audioOn = !svc.audioOn
            else prefs.edit().putBoolean("audio", !prefs.getBoolean("audio", true)).apply()
            refresh()
        }
        findViewById<ImageButton>(R.id.btnServer).setOnClickListener { askSettings() }
        findViewById<ImageButton>(R.id.btnDark).setOnClickListener { setDark(true) }
        dark.setOnClickListener { setDark(false) }

        // Enlace camrp://... que abrió la app
        pairFrom(intent)

        // Starts the camera automatically on launch unless the service is already running.
        if (!CameraService.running) startCamera()
    }

    // Cuando ya está abierta y la persona toca el enlace otra vez
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pairFrom(intent)
    }

    /**
     * Empareja con un enlace camrp://IP:PUERTO/?clave=TOKEN; sin puerto se usa el 8899.
     */
    private fun pairFrom(intent: Intent?) {
        // Links with another scheme, or with no data, are ignored without any message.
        val uri = intent?.data ?: return
        if (uri.scheme != "camrp") return
        val ip = uri.host.orEmpty()
        val clave = uri.getQueryParameter("clave").orEmpty()
        if (ip.isEmpty() || clave.isEmpty()) {
            Toast.makeText(this, "El enlace no trae la dirección o la clave", Toast.LENGTH_LONG).show()
            return
        }
        val server = if (uri.port > 0) "$ip:${uri.port}" else "$ip:8899"
        // Nothing is stored until the user confirms with "Emparejar".
        AlertDialog.Builder(this)
            .setTitle("¿Emparejar con Proyecto RP?")
            .setMessage("La cámara y el micrófono se enviarán a $server.")
            .setPositiveButton("Emparejar") { _, _ ->
                saveConnection(server, clave)
                Toast.makeText(this, "Emparejada con Proyecto RP ($server)", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun saveConnection(server: String, clave: String) {
        // Persists first, then pushes to the service if one is bound. When unbound, only the prefs
        // change.
        prefs.edit().putString("server", server).putString("clave", clave).apply()
        service?.setConnection(server, clave)
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // Flags 0 means no BIND_AUTO_CREATE, so this never creates the service. The connection
        // only fires while the service exists.
        bindService(Intent(this, CameraService::class.java), connection, 0)
    }

    override fun onStop() {
        // Detaches the track and removes the listener before unbinding, so nothing draws or
        // repaints while the activity is stopped.
        detachViewfinder()
        service?.removeListener(listener)
        // The exception is swallowed for the case where the connection is not registered with the
        // system.
        try { unbindService(connection) } catch (_: IllegalArgumentException) {}
        service = null
        super.onStop()
    }

    override fun onDestroy() {
        if (rendererReady) viewfinder.release()
        super.onDestroy()
    }

    // ---- Servicio y permisos

    private fun startCamera(pedir: Boolean = true) {
        val needed = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (pedir && missing.isNotEmpty()) {
            // Request code 1 is not checked in onRequestPermissionsResult.
            requestPermissions(missing.toTypedArray(), 1)
            return
        }
        startForegroundService(Intent(this, CameraService::class.java))
        bindService(Intent(this, CameraService::class.java), connection, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only camera and microphone are required. A denied notification permission still lets the
        // service start.
        val cam = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (cam && mic) startCamera(pedir = false)
        else status.text = "Faltan permisos de cámara o micrófono: actívalos en Ajustes de Android."
    }

    // ---- Pantalla

    /** Apartarse de la zona de las barras del sistema. */
    private fun apartarDeLasBarras() {
        val root = findViewById<View>(R.id.root)
        // 4 dp in pixels. For example, density 2.75 gives 11 px, added to every inset side.
        val margen = (4 * resources.displayMetrics.density).toInt()
        root.setOnApplyWindowInsetsListener { v, insets ->
            val l: Int; val t: Int; val r: Int; val b: Int
            // API 30+ reads system bars plus the display cutout. Older versions use the deprecated
            // system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val ins = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                l = ins.left; t = ins.top; r = ins.right; b = ins.bottom
            } else {
                @Suppress("DEPRECATION")
                run {
                    l = insets.systemWindowInsetLeft; t = insets.systemWindowInsetTop
                    r = insets.systemWindowInsetRight; b = insets.systemWindowInsetBottom
                }
            }
            v.setPadding(margen + l, margen + t, margen + r, margen + b)
            // Returns the insets unconsumed so child views still receive them.
            insets
        }
        // Forces a first inset pass so the padding is applied now rather than on the next layout
        // change.
        root.requestApplyInsets()
    }

    // ---- Diálogos

    /** Resolución + fps juntos. */
    private fun askCalidad() {
        val resis = CameraService.RESOLUCIONES
        val fpss = CameraService.CUADROS
        // Current values come from the service if bound, otherwise from prefs with defaults of
        // 1080 and 30.
        var res = service?.res ?: prefs.getString("res", "1080") ?: "1080"
        var fps = service?.cuadros ?: prefs.getInt("cuadros", 30)

        // Every radio tap applies immediately. "Listo" only closes the dialog.
        fun aplicar() {
            val svc = service
            if (svc != null) svc.setCalidad(res, fps)
            else prefs.edit().putString("res", res).putInt("cuadros", fps).apply()
            refresh()
        }

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Raw pixels, not dp.
            setPadding(56, 0, 56, 0)
        }
        // indexOf returns -1 when the stored value is not in the list, and then no option is
        // checked.
        box.addView(
            grupo("Resolución", resis.map { "${it}p" }, resis.indexOf(res)) { i ->
                res = resis[i]; aplicar()
            },
        )
        box.addView(
            grupo("Cuadros por segundo", fpss.map { it.toString() }, fpss.indexOf(fps)) { i ->
                fps = fpss[i]; aplicar()
            },
        )
        box.addView(TextView(this).apply {
            text = "Con tirones o wifi flojo, 720p. 60 fps solo con buen wifi y si la cámara lo da; " +
                "15 o 24 gastan menos batería."
            textSize = 12f
            setPadding(0, 20, 0, 0)
        })

        AlertDialog.Builder(this).setTitle("Calidad").setView(box)
            .setPositiveButton("Listo", null).show()
    }

    /**
     * Builds a titled horizontal RadioGroup. The option at index marcado starts checked, and
     * onPick receives the index of the tapped option.
     */
    private fun grupo(titulo: String, opciones: List<String>, marcado: Int, onPick: (Int) -> Unit): View {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(TextView(this).apply {
            text = titulo
            textSize = 12f
            setPadding(0, 20, 0, 6)
        })
        val grupo = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        opciones.forEachIndexed { i, texto ->
            grupo.addView(RadioButton(this).apply {
                // RadioGroup keeps its options mutually exclusive by view id, so each button needs
                // a unique one.
                id = View.generateViewId()
                text = texto
                isChecked = i == marcado
                setPadding(0, 0, 24, 0)
                // The click listener fires only on user taps, not when isChecked is set above.
                setOnClickListener { onPick(i) }
            })
        }
        box.addView(grupo)
        return box
    }

    private fun askCerrar() {
        // The warning depends on whether the service is sending, and reads as not sending when
        // unbound.
        val aviso = if (service?.sending == true)
            "Está enviando a OBS: la transmisión se queda sin cámara."
        else "La cámara se apaga y la app deja de funcionar en segundo plano."
        AlertDialog.Builder(this)
            .setTitle("¿Cerrar RPcam?")
            .setMessage(aviso)
            .setPositiveButton("Cerrar") { _, _ ->
                stopService(Intent(this, CameraService::class.java))
                // Stops the service first, then ends the task so the app also leaves the recents
                // list.
                finishAndRemoveTask()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Single-line EditText prefilled with valor, or empty when null.
     */
    private fun campo(hint: String, valor: String?, tipo: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        setText(valor.orEmpty())
        inputType = tipo
        setSingleLine()
    }

    private fun askSettings() {
        // Defaults to Build.MODEL when no name has been stored.
        val nombre = campo("Nombre del teléfono", prefs.getString("name", null) ?: Build.MODEL)
        val server = campo(
            "Dirección (ej. 192.168.1.10:8899)", prefs.getString("server", ""),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
        )
        val clave = campo(
            "Clave", prefs.getString("clave", ""),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        )
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 8, 56, 0)
            addView(TextView(this@MainActivity).apply {
                text = "Nombre (así se ve en Proyecto RP)"
                textSize = 12f; setPadding(0, 24, 0, 0)
            })
            addView(nombre)
            addView(TextView(this@MainActivity).apply {
                text = "Conexión. Lo más fácil: escanea el código de Salida a OBS → «Cámara del teléfono»"
                textSize = 12f; setPadding(0, 24, 0, 0)
            })
            addView(server)
            addView(clave)
        }
        AlertDialog.Builder(this)
            .setTitle("Ajustes")
            .setView(box)
            .setPositiveButton("Guardar") { _, _ ->
                val n = nombre.text.toString().trim()
                // An empty name is ignored, keeping the previous one.
                if (n.isNotEmpty()) { prefs.edit().putString("name", n).apply(); service?.name = n }
                val s = server.text.toString().trim().let { if (it.isNotEmpty() && ":" !in it) "$it:8899" else it }
                val k = clave.text.toString().trim()
                // Mismo trato que el enlace: se guarda solo si cambió algo
                if (s != prefs.getString("server", "") || k != prefs.getString("clave", "")) saveConnection(s, k)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun setDark(on: Boolean) {
        dark.visibility = if (on) View.VISIBLE else View.GONE
        // brillo mínimo y pantalla siempre encendida mientras dure el modo oscuro
        window.attributes = window.attributes.apply { screenBrightness = if (on) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        // The keep-screen-on flag is added on entry and cleared on exit so it never outlives dark
        // mode.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Entering dark mode stops rendering the preview. Leaving it calls refresh, which
        // reattaches the track.
        if (on) detachViewfinder() else refresh()
    }

    // ---- Pintado

    private var shownTrack: VideoTrack? = null

    private fun detachViewfinder() {
        // An IllegalStateException from a track the service already disposed is ignored. The
        // reference is cleared either way.
        try { shownTrack?.removeSink(viewfinder) } catch (_: IllegalStateException) {}
        shownTrack = null
    }

    private fun colorear(boton: View, color: Int) {
        // mutate() keeps the colour change from spreading to other views sharing the drawable.
        // This is a no-op unless the background is a RippleDrawable whose first layer is a
        // GradientDrawable.
        val ripple = boton.background?.mutate() as? RippleDrawable ?: return
        (ripple.getDrawable(0)?.mutate() as? GradientDrawable)?.setColor(ColorStateList.valueOf(color))
    }

    private fun refresh() {
        val svc = service
        // "activa" means both the static running flag is set and a binding exists.
        val activa = CameraService.running && svc != null
        val audio = svc?.audioOn ?: prefs.getBoolean("audio", true)

        // Inicio/Detener: verde/rojo
        btnStart.setImageResource(if (CameraService.running) R.drawable.ic_detener else R.drawable.ic_iniciar)
        btnStart.contentDescription = if (CameraService.running) "Detener" else "Iniciar"
        colorear(btnStart, if (CameraService.running) Color.parseColor("#E74C3C") else Color.parseColor("#2ECC71"))

        // Audio: oscuro casi transparente = activo; rojo = silenciado
        btnAudio.setImageResource(if (audio) R.drawable.ic_micro else R.drawable.ic_micro_off)
        btnAudio.contentDescription = if (audio) "Silenciar" else "Activar sonido"
        colorear(btnAudio, if (audio) Color.parseColor("#99000000") else Color.parseColor("#CCE74C3C"))

        btnCalidad.text = "${svc?.res ?: prefs.getString("res", "1080")}p\n${svc?.cuadros ?: prefs.getInt("cuadros", 30)} fps"

        // While dark mode is on or the service is inactive, the track is null, so any shown track
        // is detached.
        val track = if (activa && dark.visibility != View.VISIBLE) svc?.track else null
        if (track !== shownTrack) {
            detachViewfinder()
            // When the renderer is not ready, shownTrack stays null and a later refresh retries
            // the attach.
            if (track != null && rendererReady) { track.addSink(viewfinder); shownTrack = track }
        }

        // The !! relies on "activa" being evaluated first, which already implies svc is non-null.
        val sending = activa && svc!!.sending
        // The tally shows the first matching state: on air, then ready (sending), then waiting
        // (connected), then no connection.
        val alAire = sending && svc!!.alAire
        val conectada = activa && svc!!.connected
        // Appends the service's place label in upper case, for example " · ESTUDIO", only when it
        // is not empty.
        val lugar = if (activa && svc!!.lugar.isNotEmpty()) " · ${svc.lugar.uppercase()}" else ""
        tally.text = when {
            alAire -> "●  AL AIRE$lugar"
            sending -> "●  LISTA$lugar"
            conectada -> "●  EN ESPERA$lugar"
            else -> "●  SIN CONEXIÓN"
        }
        (tally.background.mutate() as? GradientDrawable)?.setColor(
            when {
                alAire -> Color.parseColor("#E74C3C")
                sending -> Color.parseColor("#CC27AE60")
                else -> Color.parseColor("#99000000")
            },
        )
        // The text is white when on air or connected. Otherwise it is a light red, including the
        // "ready" state when sending without being connected.
        tally.setTextColor(if (alAire || conectada) Color.WHITE else Color.parseColor("#FFB4AB"))

        // Fondo rojo mientras está al aire
        findViewById<View>(R.id.root).setBackgroundColor(
            Color.parseColor(if (alAire) "#E74C3C" else "#222222"),
        )

        // Status priority: stopped, then still binding, then on air, then ready. Otherwise the
        // service's own info text is shown.
        status.text = when {
            !CameraService.running -> "Detenida. Pulsa ▶ para empezar."
            svc == null -> "Iniciando…"
            alAire -> "Enviando a OBS${if (!audio) " · sin sonido" else ""} · ${svc.lensLabel(svc.lens)} · puedes apagar la pantalla"
            sending -> "Lista: OBS la recibe y puede pasar al aire en cualquier momento · ${svc.lensLabel(svc.lens)}"
            else -> svc.info
        }
    }
}
