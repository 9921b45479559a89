/*
 * Robolectric tests that drive MainActivity from launch through the user's actions: scanning and
 * the row list, connecting and disconnecting a train, the firmware button, the footer buttons, the
 * options menu, lifecycle release and Firebase. Trains are StandInTrain objects found by the scan,
 * and the app's side is read through AppHost.trainManager and AppHost.services. Waits go through
 * waitFor, which fails on a wall-clock deadline, rather than a step budget that returns false.
 * Menu items are chosen by title from a RoboMenu filled by the activity itself.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.pelbenex.traincontroller.host.AppHost
import com.pelbenex.traincontroller.host.StandInTrain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

/** The main screen, each case from the launcher tap and the user's actions. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The condition is checked before the deadline, so one that is already true returns without
     * running anything. Otherwise each round asserts the deadline has not passed and then calls
     * AppHost.run(50), failing with "timed out: <what>".
     */
    private fun waitFor(ms: Long = 8000, what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            AppHost.run(50)
        }
    }

    private fun rows(main: Activity): List<View> {
        val list = main.findViewById<ListView>(R.id.listView)
        // Only children attached to the ListView are returned, so rows scrolled off screen are not
        // included.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(main: Activity, name: String) =
        rows(main).single { it.findViewById<TextView>(R.id.text_name).text.toString() == name }

    /**
     * single also throws if two trains share a name, so each test gives its trains distinct names.
     */
    private fun train(name: String) = AppHost.trainManager.getTrains().single { it.name == name }

    /** Taps the row's connect button and waits until the app has read the train's firmware and tuning. */
    private fun connect(main: Activity, t: StandInTrain): Train {
        // Waits for the row to be listed before tapping, since the scan adds rows after launch.
        waitFor(what = "${t.name} listed") { rows(main).any { it.findViewById<TextView>(R.id.text_name).text == t.name } }
        AppHost.tap(row(main, t.name).findViewById(R.id.button_connect))
        val train = train(t.name)
        // A nonzero firmwareVersion, together with loaded tuning, marks the connection as ready.
        waitFor(what = "${t.name} connected") { t.connected && train.tuning != null && train.firmwareVersion != 0f }
        AppHost.run(100)
        return train
    }

    private fun menu(main: Activity, title: String) {
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, and single throws unless
        // exactly one item has the title.
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title }
        // Selection calls onOptionsItemSelected directly, then idles so any toast, dialog or
        // started activity is in place for the caller.
        main.onOptionsItemSelected(item)
        AppHost.idle()
    }

    @Test
    fun startOpensMainScreenPlantsTimberStartsSoundAndScans() {
        val main = AppHost.launch()
        assertTrue(main is MainActivity)
        assertEquals("Acme Trains\u00ae App", main.title.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.header).visibility)
        assertTrue(Timber.forest().any { it is Timber.DebugTree })
        assertNotNull(AppHost.services[SoundService::class.java])
        assertTrue(AppHost.trainManager.isScanning)
        assertEquals("Starting scan...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanListsEachTrainOnceAndMarksSilentOnesUnavailable() {
        val trains = listOf(StandInTrain("C0:FF:EE:02:00:01", "Big Boy"), StandInTrain("C0:FF:EE:02:00:02", "Dockside"))
        val main = AppHost.launch()
        // Both trains must be listed within this run. The names are sorted so the order of
        // discovery does not matter, and the size check shows no train was added twice.
        AppHost.run(3500)
        assertEquals(listOf("Big Boy", "Dockside"), rows(main).map { it.findViewById<TextView>(R.id.text_name).text.toString() }.sorted())
        assertEquals(2, AppHost.trainManager.getTrains().size)

        // After Dockside goes silent, its Train becomes unavailable and only its connect button is
        // disabled.
        trains[1].switchOff()
        waitFor(what = "Dockside unavailable") { !train("Dockside").isAvailable }
        AppHost.run(100)
        assertFalse(row(main, "Dockside").findViewById<View>(R.id.button_connect).isEnabled)
        assertTrue(row(main, "Big Boy").findViewById<View>(R.id.button_connect).isEnabled)

        // Stopping the scan and clearing toasts first proves that the Scan menu item alone
        // restarts scanning and shows the toast.
        AppHost.trainManager.stopScan()
        ShadowToast.reset()
        menu(main, "Scan")
        assertTrue(AppHost.trainManager.isScanning)
        assertEquals("Starting scan...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectButtonConnectsAndSecondTapStopsAndDisconnects() {
        val t = StandInTrain("C0:FF:EE:03:00:01", "Big Boy")
        val main = AppHost.launch()
        val train = connect(main, t)
        // A StandInTrain built without a version string reports firmware 1.2.
        assertEquals(1.2f, train.firmwareVersion)
        // Connecting enables notifications on the train's "15" characteristic and plays the Beep
        // sound.
        assertTrue(StandInTrain.trainUuid("15") in t.notifying)
        assertTrue((AppHost.services[SoundService::class.java] as SoundService).playerMap.containsKey(Sounds.SFX.Beep))
        val button = row(main, "Big Boy").findViewById<View>(R.id.button_connect)
        // A connected row's button is both selected and enabled, and Single becomes usable.
        assertTrue(button.isSelected && button.isEnabled)
        assertTrue(main.findViewById<View>(R.id.button_single).isEnabled)

        AppHost.trainManager.setSpeed(train, 40)
        waitFor(what = "speed 40") { t.speed == 40 }
        AppHost.tap(row(main, "Big Boy").findViewById(R.id.button_connect))
        waitFor(what = "disconnected") { !t.connected && !train.isConnected }
        // Tapping connect on a moving train brings its speed to 0 as it disconnects.
        assertEquals(0, t.speed)
        AppHost.run(100)
        assertFalse(row(main, "Big Boy").findViewById<View>(R.id.button_connect).isSelected)
        assertFalse(main.findViewById<View>(R.id.button_single).isEnabled)
    }

    @Test
    fun olderFirmwareShowsFirmwareButtonThatOpensFirmwareScreen() {
        val old = StandInTrain("C0:FF:EE:04:00:01", "Old Timer", "V1.2")
        val current = StandInTrain("C0:FF:EE:04:00:02", "New Comet", "V1.5")
        val main = AppHost.launch()
        val oldTrain = connect(main, old)
        connect(main, current)
        waitFor(what = "firmware button") { row(main, "Old Timer").findViewById<View>(R.id.button_firmware).visibility == View.VISIBLE }
        val firmware = row(main, "Old Timer").findViewById<View>(R.id.button_firmware)
        // Only the train older than the other (V1.2 against V1.5) shows the firmware button.
        assertEquals(View.INVISIBLE, row(main, "New Comet").findViewById<View>(R.id.button_firmware).visibility)

        AppHost.tap(firmware)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FirmwareActivity::class.java.name, intent.component!!.className)
        // FirmwareActivity receives the old train's id under TrainManager.TRAIN_ID.
        assertEquals(oldTrain.id, intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID))
    }

    @Test
    fun footerButtonsOpenTheirScreensForTheConnectedTrain() {
        val main = AppHost.launch()
        val second = StandInTrain("C0:FF:EE:05:00:02", "Dockside")
        val train = connect(main, StandInTrain("C0:FF:EE:05:00:01", "Big Boy"))
        // trainID is shared static state that the Extras tap sets, so it is cleared first to prove
        // the tap wrote it.
        ExtrasActivity.trainID = Train.INVALID_ID
        fun opens(button: Int): Intent {
            AppHost.tap(main.findViewById(button))
            // nextStartedActivity takes the intent off the shadow's queue, so each call sees only
            // what its own tap started.
            return shadowOf(main).nextStartedActivity ?: throw AssertionError("button opened nothing")
        }
        opens(R.id.button_single).let {
            assertEquals(ControlActivity::class.java.name, it.component!!.className)
            assertEquals(train.id, it.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID))
        }
        assertEquals(ExtrasActivity::class.java.name, opens(R.id.button_extras).component!!.className)
        assertEquals(train.id, ExtrasActivity.trainID)
        assertEquals(HelpActivity::class.java.name, opens(R.id.button_help).component!!.className)
        // Multiple is for more than one connected train.
        assertFalse(main.findViewById<View>(R.id.button_multiple).isEnabled)
        connect(main, second)
        assertEquals(MultiActivity::class.java.name, opens(R.id.button_multiple).component!!.className)
    }

    @Test
    fun scanRestartsOnReturnAndTheServiceAndReceiversAreReleasedWithTheScreen() {
        val main = AppHost.launch()
        AppHost.tap(main.findViewById(R.id.button_help))
        val help = AppHost.follow()!!
        // Leaving the main screen for Help stops the scan, and returning after help.finish()
        // starts it again.
        assertFalse(AppHost.trainManager.isScanning)
        help.finish()
        AppHost.idle()
        assertTrue(AppHost.trainManager.isScanning)

        // Destroys the main screen, then checks that no Bluetooth state receiver remains and that
        // a service connection was unbound.
        AppHost.activities.last().pause().stop().destroy()
        val app = shadowOf(AppHost.app)
        assertFalse(app.hasReceiverForIntent(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)))
        assertTrue(app.unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun firmwareReplyWithoutAKeyOrWithAnotherTypeIsSurvived() {
        val main = AppHost.launch()
        val old = connect(main, StandInTrain("C0:FF:EE:06:00:01", "Old Timer", "V1.2"))
        waitFor(what = "firmware button") { row(main, "Old Timer").findViewById<View>(R.id.button_firmware).visibility == View.VISIBLE }
        // parseFirmwareInfo is private, so it is reached by reflection and fed replies directly on
        // the test thread.
        val parse = MainActivity::class.java.getDeclaredMethod("parseFirmwareInfo", String::class.java).apply { isAccessible = true }
        // Wraps the given key/value body in the plist dict that the parser reads.
        fun reply(body: String) = "<plist version=\"1.0\"><dict>$body</dict></plist>"
        // No description: the version is kept, and 1.1 is older than the train's 1.2.
        parse.invoke(main, reply("<key>version</key><real>1.1</real>"))
        AppHost.run(100)
        // The 1.1 version was kept from a reply with no description, and since it is older than
        // the train's 1.2, the train is not marked old.
        assertFalse(old.oldFirmware)
        // A version given as <string> rather than <real> does not mark the train old, even though
        // 1.5 is above 1.2, and the parse does not throw.
        parse.invoke(main, reply("<key>version</key><string>1.5</string><key>description</key><string>x</string>"))
        assertFalse(old.oldFirmware)
    }

    @Test
    fun menuItemsOpenTheirScreensAndDialogs() {
        val main = AppHost.launch() as FragmentActivity
        menu(main, "About")
        assertEquals("App version is 1.2.134", ShadowToast.getTextOfLatestToast())
        menu(main, "Firmware")
        // With no train connected, Firmware shows a toast and starts no activity.
        assertEquals("No Train connected. Cannot show Firmware Activity.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // The three dialog items are matched by their fragment tags; the next four items must
        // start the activity class given.
        for ((title, tag) in listOf("Lights Dialog" to "LightsDialog", "Sounds" to "SoundsDialog", "Tuning" to "TuningDialog")) {
            menu(main, title)
            assertNotNull(title, main.supportFragmentManager.findFragmentByTag(tag))
        }
        for ((title, cls) in listOf("Lights Activity" to LightsActivity::class.java, "UI Test" to TestActivity::class.java,
                "Sound Test" to SoundTestActivity::class.java, "Settings Activity" to TrainSettingsActivity::class.java)) {
            menu(main, title)
            assertEquals(title, cls.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun firebaseSignsInAnonymouslyListensToTrainsAndLogsEvents() {
        val main = AppHost.launch()
        AppHost.run(200)
        // Anonymous sign-in has to produce a user uid. The log lines show that sign-in completed
        // and that the trains listener received data.
        assertNotNull(FirebaseAuth.getInstance().currentUser?.uid)
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.contains("signInAnonymously:onComplete:true"))
        assertTrue(logs.contains("onDataChange:"))
        menu(main, "About")
        // Choosing a menu item logs a menu_action analytics event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("event menu_action") })
    }
}
