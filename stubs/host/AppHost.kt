// The host's part of Android for the app under Robolectric: what the system does for a launcher tap
// (Bluetooth on, location permission granted, the launcher activity created and resumed), creating
// the app's services when it starts or binds them (Robolectric's startService/bindService create
// none), starting the activities the app asks for, letting time pass on the main looper together
// with real time (for the app's java.util.Timer threads), user taps, and screenshots.
@file:Suppress("DEPRECATION")  // the Bluetooth calls the app itself makes

package com.pelbenex.traincontroller.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.platform.app.InstrumentationRegistry
import com.pelbenex.traincontroller.MainActivity
import com.pelbenex.traincontroller.TrainManager
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /** Running services by class; TrainManager is created (and bindable) from launch() on. */
    val services = mutableMapOf<Class<*>, Service>()
    /** Activities in the order they were opened; the last is on top. */
    val activities = mutableListOf<ActivityController<out Activity>>()
    val top: Activity get() = activities.last().get()
    val trainManager: TrainManager get() = services[TrainManager::class.java] as TrainManager

    /** Bluetooth switched on, as in the system settings. */
    fun bluetoothOn() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        adapter.setState(BluetoothAdapter.STATE_ON)
    }

    /**
     * The launcher tap on a touch screen: windows in touch mode (as a finger leaves them, so lists
     * keep no selection), Bluetooth on, ACCESS_FINE_LOCATION granted, TrainManager created and its
     * binder registered for every bindService, then the launcher activity opened and the main
     * looper idled. Returns the launcher activity.
     */
    fun launch(): Activity {
        reset()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        bluetoothOn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bindable(TrainManager::class.java)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return open(intent)
    }

    /** Services created for binding only (Robolectric lists each bindService as a started service too). */
    private val boundOnly = mutableSetOf<Class<*>>()

    /** Creates the service (once) and registers its binder so the app's bindService reaches it. */
    fun bindable(cls: Class<out Service>): Service {
        boundOnly.add(cls)
        val service = service(cls, null)
        service.onBind(Intent(app, cls))?.let { shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), it) }
        return service
    }

    private fun service(cls: Class<out Service>, intent: Intent?): Service =
        services.getOrPut(cls) { Robolectric.buildService(cls, intent).create().get() }

    /** Services the app started (startService): each is created if not running, then started. */
    fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className, true, app.classLoader).asSubclass(Service::class.java)
            if (cls !in boundOnly) service(cls, intent).onStartCommand(intent, 0, 1)
        }
    }

    /**
     * Opens an activity as Android does: the one on top pauses, the new one is created (services it
     * starts are created), started and resumed, then the old one stops. Returns the new activity.
     */
    fun open(intent: Intent): Activity {
        val previous = activities.lastOrNull()
        previous?.pause()
        val cls = Class.forName(intent.component!!.className, true, app.classLoader).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent)
        activities.add(controller)
        controller.create()
        startRequestedServices()
        controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        startRequestedServices()
        previous?.stop()
        idle()
        return controller.get()
    }

    /** Opens the activity the app last asked for (startActivity), or returns null if none. */
    fun follow(): Activity? {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        return open(intent)
    }

    /** Runs the main looper's due work. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    /** What the system does after the app's work: start requested services, close finished activities. */
    private fun settle() {
        startRequestedServices()
        while (activities.isNotEmpty() && activities.last().get().isFinishing) {
            val done = activities.removeAt(activities.lastIndex)
            done.pause()
            activities.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
            done.stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Lets ms milliseconds pass: real time (the app's Timer threads) and the main looper's clock
     * advance together in small steps.
     */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    /** A finger tap on the view: ACTION_DOWN then ACTION_UP at its centre (touch and click listeners fire). */
    fun tap(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(t, t + 50, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /** Draws the activity's window into a PNG at path (relative to the working directory). */
    fun screenshot(activity: Activity, path: String): File {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(path).absoluteFile
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Forgets the previous test's activities and services (launch() does this first). */
    fun reset() {
        activities.clear()
        services.clear()
        boundOnly.clear()
        // A new process has a new LocalBroadcastManager: the previous test's receivers go with it.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}
