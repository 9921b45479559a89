// The start (run by stubs/start): the app launched in its host, Robolectric, with two stand-in
// trains advertising. It screenshots the main screen, connects the first train from its row and
// screenshots it connected, opens the control screen with Single, powers on, turns the light on,
// moves the throttle, screenshots the control screen and prints what the train received. Not a
// test: surefire runs it only when named (-Dtest=StartApp). START_LOG=1 prints the app's log too.
// Screenshots need Robolectric's native graphics (stubs/start asks for them where they are there).
package com.pelbenex.traincontroller.host

import android.app.Activity
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.pelbenex.traincontroller.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        if (System.getenv("START_LOG") != null) ShadowLog.stream = System.out  // the app's log
        val trains = listOf(StandInTrain("C0:FF:EE:00:00:01", "Big Boy"), StandInTrain("C0:FF:EE:00:00:02", "Dockside", "V1.5"))
        val main = AppHost.launch()
        AppHost.run(4000)
        println("START main screen: " + shot(main, "target/start-main.png"))

        // Connect the first train from its row, as a finger on its connect button.
        val list = main.findViewById<ListView>(R.id.listView)
        val row = list.getChildAt(0) ?: error("no train listed")
        val name = row.findViewById<TextView>(R.id.text_name).text.toString()
        AppHost.tap(row.findViewById(R.id.button_connect))
        AppHost.run(3000)
        val train = trains.first { it.name == name }
        println("START connected $name: ${train.connected}; main screen: " + shot(main, "target/start-connected.png"))

        // Single opens the control screen; power on, lights on, then the throttle up step by step (the
        // fragment's 300 ms timer reads the seek bar's position and sends the speed).
        AppHost.tap(main.findViewById(R.id.button_single))
        val control = AppHost.follow() ?: error("Single opened no screen")
        AppHost.run(1000)
        AppHost.tap(control.findViewById(R.id.button_power))
        AppHost.tap(control.findViewById(R.id.toggle_light))
        val throttle = control.findViewById<SeekBar>(R.id.seek_speed)
        for (step in 1..20) {
            throttle.progress = step
            AppHost.run(100)
        }
        AppHost.run(3000)
        println("START control screen: " + shot(control, "target/start-control.png"))
        for (t in trains) println("START train $t")
    }

    /** The screenshot's path, or why there is none: only native graphics draw. */
    private fun shot(activity: Activity, path: String): Any =
        if (ShadowView.useRealGraphics()) AppHost.screenshot(activity, path) else "none (screenshots need native graphics)"
}
