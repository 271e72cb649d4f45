/*
 * Gives the tests and Start one simulated phone. The constructor fills in the cameras and the
 * battery, grant and open set up MainActivity, and tick, called over and over by until, is where
 * recorded service starts and stops and the mDNS answers are carried out, in that order. The only
 * CameraService lives in controller. create builds it, maps its intent to its binder and tells
 * connections already made; destroy undoes all three, so service is null exactly while none runs.
 * After any action that starts or stops the service, call tick or until before expecting the
 * result.
 */
package com.obdevel.camrp

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Looper
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.Shadows.shadowOf

/**
 * Android's part, for the tests and the start: Robolectric records startForegroundService, bindService
 * and stopService but carries none out, so this creates and starts CameraService when the app starts it,
 * hands its binder to the app's binds, and destroys it when it is stopped. It also puts a back and a
 * front camera in the camera service and a battery in the sticky broadcasts, and plays mDNS for [pc].
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val shadow = shadowOf(app)
    private val component = ComponentName(app, CameraService::class.java)
    /**
     * A component that exists nowhere. The service's intent resolves to it, with no binder, while
     * no service is up.
     */
    private val nowhere = ComponentName(app, "ninguno")
    private var controller: ServiceController<CameraService>? = null
    /**
     * Null while no service is up.
     */
    val service: CameraService? get() = controller?.get()

    /** Where mDNS finds "Proyecto RP" on the wifi; null for nowhere. */
    var pc: InetSocketAddress? = null
    /**
     * Listeners already given their mDNS answer, so each is answered once however many ticks pass.
     */
    private val answered = HashSet<Any>()
    /**
     * Counts up across all starts, so each startCommand gets a new id.
     */
    private var startId = 0

    init {
        // A bind connects only once the service exists: the app binds with flags 0, no auto-create.
        shadow.declareComponentUnbindable(nowhere)
        shadow.setComponentNameAndServiceForBindService(nowhere, null)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // Back camera 0 with sensor orientation 90 and front camera 1 with 270; the capturer uses
        // these to turn frames.
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270))
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    }

    private fun camera(facing: Int, orientation: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
    }

    fun grant() = shadow.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS)

    fun open(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main looper a little and carries out what the app asked of Android meanwhile. */
    fun tick() {
        // Advances the main looper's clock by 20 ms, running posted work and timers due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        while (true) {
            // Drains every recorded start and drops starts for other components. The first start
            // creates the service, and each start delivers startCommand with the next id.
            val intent = shadow.nextStartedService ?: break
            if (intent.component == component) (controller ?: create(intent)).withIntent(intent).startCommand(0, ++startId)
        }
        // Each recorded stopService brings the service down. With no service, destroy only resets
        // the bind mapping.
        while (shadow.nextStoppedService != null) destroy()
        // A service that called stopSelf is brought down as well.
        if (service?.let { shadowOf(it).isStoppedBySelf } == true) destroy()
        // Answers mDNS on every tick, so listeners the app registers later are answered too.
        pc?.let { playMdns(it) }
    }

    /** Ticks until [done] holds, for [seconds] at most; tells whether it held. */
    fun until(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        // The limit is wall-clock time because capture and network threads run in real time. Even
        // with 0 seconds, it ticks and checks once.
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            tick()
            if (done()) return true
            if (System.nanoTime() > end) return false
            // Lets other threads run between ticks.
            Thread.sleep(20)
        }
    }

    private fun create(intent: Intent): ServiceController<CameraService> {
        val c = Robolectric.buildService(CameraService::class.java, intent).create()
        controller = c
        val binder = c.get().onBind(intent)
        // Mapped before the connections are told, so binds made from here on get the binder at
        // once.
        shadow.setComponentNameAndServiceForBindServiceForIntent(Intent(app, CameraService::class.java), component, binder)
        bound().forEach { it.onServiceConnected(component, binder) }
        return c
    }

    /**
     * Connections bound and not unbound, each counted once.
     */
    private fun bound() = (shadow.boundServiceConnections - shadow.unboundServiceConnections.toSet()).distinct()

    /** As Android brings a service down: its clients are told it is gone, then it is destroyed. */
    fun destroy() {
        // Clients get onServiceDisconnected before the service's onDestroy runs.
        if (controller != null) bound().forEach { it.onServiceDisconnected(component) }
        controller?.destroy()
        controller = null
        // Later binds resolve to nowhere again, with no binder.
        shadow.setComponentNameAndServiceForBindServiceForIntent(Intent(app, CameraService::class.java), nowhere, null)
    }

    private fun playMdns(pc: InetSocketAddress) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Proyecto RP"; serviceType = "_http._tcp" }
        // Discovery listeners for _http._tcp are told of a service with only a name and type.
        for (l in nsd.getDiscoveryListeners("_http._tcp").orEmpty()) if (answered.add(l)) l.onServiceFound(found)
        // Resolve listeners registered for that info get it back with pc's host and port filled
        // in.
        for (l in nsd.getResolveListeners(found).orEmpty()) if (answered.add(l)) {
            l.onServiceResolved(found.apply { host = pc.address; port = pc.port })
        }
    }
}
