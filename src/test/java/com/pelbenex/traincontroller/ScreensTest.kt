/*
 * Robolectric tests for the screens reached from the main screen, its menu and Extras: the
 * multi-train grid, the Christmas show, chuff steps, help and assistance, firmware download and
 * update, the UI test, the sound test and the lights screen. Waits go through await, which polls a
 * probe until it returns something, and until, which wraps a boolean for await; both throw after a
 * wall-clock limit. Most tests start with connected or menu, then move between screens with
 * AppHost.follow. Server data is compared with files under stubs/server/www, and serverUnreachable
 * swaps HTTPS trust so that fallback paths can be tested.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import com.pelbenex.traincontroller.host.AppHost
import com.pelbenex.traincontroller.host.StandInTrain
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The screens reached from the main screen, its menu and Extras. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * The probe runs before the deadline check, so a value found on the final round is still
     * returned. On timeout, check throws IllegalStateException naming what was awaited.
     */
    private fun <T : Any> await(what: String, ms: Long = 10000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            AppHost.run(50)
        }
    }

    /**
     * takeIf turns false into null, so await keeps polling until the condition is true, then
     * returns true.
     */
    private fun until(what: String, ms: Long = 10000, cond: () -> Boolean) = await(what, ms) { cond().takeIf { it } }

    private fun menu(activity: Activity, title: String): Activity {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // Takes the first item with the title and expects it to start an activity; the !! on
        // follow() fails when nothing starts.
        activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
        return AppHost.follow()!!
    }

    /** Launches the app with a stand-in train and connects it from its row. */
    private fun connected(address: String, name: String = "Train $address"): Pair<Activity, StandInTrain> {
        val train = StandInTrain(address, name)
        val main = AppHost.launch()
        val list = main.findViewById<ListView>(R.id.listView)
        val row = await("row of $name") {
            (0 until list.childCount).map(list::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.text_name).text == name }
        }
        AppHost.tap(row.findViewById(R.id.button_connect))
        // Waits on the app's Train list, not the StandInTrain, for a connected train with that
        // name.
        until("$name connected") { AppHost.trainManager.getTrains().any { it.name == name && it.isConnected } }
        return main to train
    }

    /**
     * Two hops: the Extras screen, then the chosen button on it, returning the second screen.
     */
    private fun extras(main: Activity, button: Int): Activity {
        AppHost.tap(main.findViewById(R.id.button_extras))
        AppHost.tap(AppHost.follow()!!.findViewById(button))
        return AppHost.follow()!!
    }

    /**
     * This is the app-wide preferences file, not a per-train one. It holds the saved song list and
     * the per-song event keys.
     */
    private val prefs get() = AppHost.app.getSharedPreferences("com.pelbenex.traincontroller", Context.MODE_PRIVATE)
    private val soundService get() = AppHost.services[SoundService::class.java] as SoundService
    /**
     * The path is relative, so it resolves against the test's working directory.
     */
    private fun server(path: String) = File("stubs/server/www/$path")

    /** The HTTPS servers can't be reached (no server certificate is trusted) while block runs. */
    private fun <T> serverUnreachable(block: () -> T): T {
        val saved = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(), null) }.socketFactory)
        // The saved factory is restored in finally, so later code sees the normal default even
        // when block throws.
        try { return block() } finally { HttpsURLConnection.setDefaultSSLSocketFactory(saved) }
    }

    /**
     * Uses the adapter count, not childCount, so items that have no row view yet are included.
     */
    private fun songs(xmas: Activity) = xmas.findViewById<ListView>(R.id.list_songs).let { l -> (0 until l.count).map { l.getItemAtPosition(it).toString() } }

    private fun tapSong(xmas: Activity, name: String) {
        val list = xmas.findViewById<ListView>(R.id.list_songs)
        val at = (0 until list.count).first { list.getItemAtPosition(it).toString() == name }
        // performItemClick needs the row view. Subtracting firstVisiblePosition turns the adapter
        // position into a child index; with first visible 0, song 1 is child 1.
        list.performItemClick(list.getChildAt(at - list.firstVisiblePosition), at, list.getItemIdAtPosition(at))
        AppHost.idle()
    }

    @Test
    fun multiScreenShowsFortyTilesAndMovesSelection() {
        val trains = listOf(StandInTrain("C0:FF:EE:13:00:01", "One"), StandInTrain("C0:FF:EE:13:00:02", "Two"))
        val main = AppHost.launch()
        val list = main.findViewById<ListView>(R.id.listView)
        until("two rows") { list.childCount == 2 }
        for (train in trains) {
            val row = (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.text_name).text == train.name }
            AppHost.tap(row.findViewById(R.id.button_connect))
            until("${train.name} connected") { AppHost.trainManager.getTrains().any { it.name == train.name && it.isConnected } }
        }
        AppHost.tap(main.findViewById(R.id.button_multiple))
        val multi = AppHost.follow() as MultiActivity
        val grid = multi.findViewById<HorizontalGridView>(R.id.gridView)
        // The grid always has 40 tiles, whatever the number of connected trains (two here).
        assertEquals(40, grid.adapter!!.itemCount)
        AppHost.run(200)
        assertEquals("Train 1", grid.getChildAt(0).findViewById<TextView>(R.id.text_name).text)
        AppHost.tap(multi.findViewById(R.id.button_next))
        AppHost.tap(multi.findViewById(R.id.button_next))
        AppHost.run(500)
        // Two Next taps from tile 0 select tile 2, and Previous goes back to 1.
        assertEquals(2, grid.selectedPosition)
        AppHost.tap(multi.findViewById(R.id.button_previous))
        AppHost.run(500)
        assertEquals(1, grid.selectedPosition)
        AppHost.tap(grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.button_bell))
        // The bell on tile 1 shows a toast with that tile's position.
        assertEquals("Position 1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun christmasShowPlaysServerSongOnTrainAndStops() {
        val (main, train) = connected("C0:FF:EE:14:00:01")
        val xmas = extras(main, R.id.button_xmas)
        until("song list") { songs(xmas).size == 2 }
        assertEquals(listOf("Jingle Bells", "Deck the Halls"), songs(xmas))
        // The downloaded song index is saved to preferences unchanged, byte for byte the server
        // file.
        assertEquals(server("www.songserver.example/appdata/xmas/song_index.xml").readText(), prefs.getString("xmas_song_list", null))
        tapSong(xmas, "Deck the Halls")
        // Picking a song stores its events under a key made from the song's filename.
        until("song events") { prefs.contains("xmas_song_deck_the_halls") }

        AppHost.tap(xmas.findViewById(R.id.button_play))
        var lit = false
        // lit keeps any nonzero reading seen on port 1 across rounds, because the lights may flash
        // off again before the speed reaches 30.
        until("server song's Speed 30", 4000) { lit = lit || train.accessories[0] != 0; train.speed == 30 }
        assertTrue("lights flashed", lit)
        assertTrue(soundService.playerMap.containsKey("sounds/xmas/deck_the_halls.mp3"))

        AppHost.tap(xmas.findViewById(R.id.button_play))
        // A second Play tap resets the show: speed and port 1 return to 0 and the music player is
        // removed. The following 1000 run checks that nothing starts again.
        until("reset") { train.speed == 0 && train.accessories[0] == 0 && !soundService.playerMap.containsKey("sounds/xmas/deck_the_halls.mp3") }
        AppHost.run(1000)
        assertEquals(0, train.speed)
        assertEquals(0, train.accessories[0])

        // Playing, then another row tapped, then the screen left: the music playing stops.
        AppHost.tap(xmas.findViewById(R.id.button_play))
        until("music") { soundService.playerMap.containsKey("sounds/xmas/deck_the_halls.mp3") }
        // Tapping another row and then finishing the screen while music plays must still end the
        // first song's player.
        tapSong(xmas, "Jingle Bells")
        xmas.finish()
        until("music stopped", 3000) { !soundService.playerMap.containsKey("sounds/xmas/deck_the_halls.mp3") }
    }

    @Test
    fun christmasFlashStartedTwiceStopsWithTheShow() {
        val (main, train) = connected("C0:FF:EE:14:00:03")
        val xmas = extras(main, R.id.button_xmas) as ChristmasActivity
        until("train named") { xmas.findViewById<TextView>(R.id.text_name).text == train.name }
        // The same flash-on event is performed twice to start a second flasher.
        repeat(2) { xmas.performEvent(SongEvent(0f, "LightFlashOn", 0.1f, 1f, null)) }
        until("flashing", 3000) { train.accessories[0] != 0 }
        xmas.finish()
        AppHost.run(500)
        val seen = mutableSetOf<Int>()
        // Ten samples over 1000 after finishing must all read 0, so neither flasher is left
        // running.
        repeat(10) { seen.add(train.accessories[0]); AppHost.run(100) }
        assertEquals(setOf(0), seen)
    }

    @Test
    fun christmasFallsBackToSavedListSkippingIncompleteEntriesThenToBundledSong() {
        // Builds one plist dict from key/value pairs, with each value given as its XML element.
        fun entry(vararg kv: Pair<String, String>) = kv.joinToString("", "<dict>", "</dict>") { "<key>${it.first}</key>${it.second}" }
        val complete = arrayOf("SongPack" to "<false/>", "Music" to "<string>deck_the_halls.mp3</string>")
        // Three saved entries, with the middle one marked SongPack and having no Music key. Only
        // the two complete entries are expected in the list.
        prefs.edit().putString("xmas_song_list", "<plist version=\"1.0\"><array>" +
            entry(*complete, "Name" to "<string>Saved Deck</string>", "Filename" to "<string>deck_the_halls</string>") +
            entry("SongPack" to "<true/>", "Name" to "<string>No Music</string>", "Filename" to "<string>jingle_bells</string>") +
            entry(*complete, "Name" to "<string>Saved Too</string>", "Filename" to "<string>deck_the_halls</string>") +
            "</array></plist>").commit()
        val (main, train) = connected("C0:FF:EE:14:00:02")
        // With no server trusted, the download fails, and the screen falls back to the saved list
        // and then to a song bundled with the app.
        serverUnreachable {
            val xmas = extras(main, R.id.button_xmas)
            until("saved song list") { songs(xmas).isNotEmpty() }
            assertEquals(listOf("Saved Deck", "Saved Too"), songs(xmas))
            // Counts "We parsed as" log lines, so a rise after the tap shows the bundled song was
            // parsed.
            fun parsed() = ShadowLog.getLogsForTag("ChristmasActivity").count { it.msg.startsWith("We parsed as") }
            val before = parsed()
            tapSong(xmas, "Saved Deck")
            until("bundled song parsed") { parsed() > before }
            AppHost.tap(xmas.findViewById(R.id.button_play))
            until("bundled song's Speed 20", 4000) { train.speed == 20 }
            // Play is tapped again inside the block, so the show stops before the normal SSL
            // factory is restored.
            AppHost.tap(xmas.findViewById(R.id.button_play))
        }
    }

    @Test
    fun chuffStepsScrollToDefaultChuff() {
        val chuff = extras(connected("C0:FF:EE:16:00:01").first, R.id.button_chuff)
        val step = chuff.findViewById<Button>(R.id.button_step)
        val list = shadowOf(chuff.findViewById<ListView>(R.id.list_chuffs))
        // Previous at step 1 stays at step 1, the lower bound.
        AppHost.tap(chuff.findViewById(R.id.button_previous))
        assertEquals("Speed Step 1", step.text)
        repeat(2) { AppHost.tap(chuff.findViewById(R.id.button_next)) }
        assertEquals("Speed Step 3", step.text)
        // The list scrolls to the step's default chuff minus 1, changing a 1-based default into a
        // 0-based list position.
        assertEquals(Train.getChuffDefaults()[3]!! - 1, list.smoothScrolledPosition)
        AppHost.tap(chuff.findViewById(R.id.button_previous))
        assertEquals("Speed Step 2", step.text)
        assertEquals(Train.getChuffDefaults()[2]!! - 1, list.smoothScrolledPosition)
        // Thirty Next taps from step 2 would reach 32 but stop at 28, which scrolls to position
        // 27.
        repeat(30) { AppHost.tap(chuff.findViewById(R.id.button_next)) }
        assertEquals("Speed Step 28", step.text)
        assertEquals(27, list.smoothScrolledPosition)
    }

    @Test
    fun helpShowsBundledPageAndAssistanceMailsComment() {
        val main = AppHost.launch()
        AppHost.tap(main.findViewById(R.id.button_help))
        val help = AppHost.follow() as HelpActivity
        // The WebView's last loaded URL must be the bundled help page, and that asset must exist
        // and be non-empty.
        assertEquals("file:///android_asset/help/index.html", shadowOf(help.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(help.assets.open("help/index.html").use { it.readBytes() }.isNotEmpty())

        // The assistance screen is opened directly by intent rather than from a button.
        val assistance = AppHost.open(Intent(main, AssistanceActivity::class.java))
        assistance.findViewById<EditText>(R.id.edit_comment).setText("The bell is too quiet")
        AppHost.tap(assistance.findViewById(R.id.button_send))
        val chooser = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Send starts a chooser wrapping an ACTION_SEND intent that carries the typed comment as
        // EXTRA_TEXT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("The bell is too quiet", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    @Test
    fun assistanceWithEmptyCommentStartsNothing() {
        AppHost.launch()
        val assistance = AppHost.open(Intent(AppHost.app, AssistanceActivity::class.java))
        AppHost.tap(assistance.findViewById(R.id.button_send))
        // With an empty comment, Send starts no activity at all.
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
    }

    /** Opens the firmware screen from the connected V1.2 train's firmware button; the Normal image downloaded. */
    private fun firmwareScreen(address: String): Pair<FirmwareActivity, StandInTrain> {
        val (main, train) = connected(address)
        // Only one train is connected, so its row is child 0.
        val button = main.findViewById<ListView>(R.id.listView).getChildAt(0).findViewById<View>(R.id.button_firmware)
        until("firmware button") { button.visibility == View.VISIBLE }
        AppHost.tap(button)
        val fw = AppHost.follow() as FirmwareActivity
        // The screen is ready once the download toast appears.
        until("download") { ShadowToast.getTextOfLatestToast() == "Firmware downloaded and ready." }
        return fw to train
    }

    @Test
    fun firmwareUpdateTransfersServerImageToTrain() {
        val (fw, train) = firmwareScreen("C0:FF:EE:18:00:01")
        AppHost.tap(fw.findViewById(R.id.button_update))
        // The update finishes the activity once the train holds exactly the server's image, with
        // the progress bar at 100.
        until("update finished", 15000) { fw.isFinishing }
        assertArrayEquals(server("www.trainvendor.example/firmware/signed_application.bin").readBytes(), train.firmwareImage)
        assertEquals(100, fw.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("Update Complete! Restarting Device.", fw.findViewById<TextView>(R.id.text_status).text.toString())
    }

    @Test
    fun firmwareBackRefusedWhileUpdatingAndCancelDisconnects() {
        val (fw, train) = firmwareScreen("C0:FF:EE:18:00:02")
        AppHost.tap(fw.findViewById(R.id.button_update))
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10000
        // Runs the main looper one task at a time until an updater exists, so that Back arrives
        // mid-update rather than after it.
        while (fw.updater == null) { check(System.currentTimeMillis() < end) { "no update started" }; looper.runOneTask() }
        // Back down and up are refused while updating: the screen stays open and shows a toast.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) fw.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertFalse(fw.isFinishing)
        assertEquals("Updating. Cannot leave until done or you cancel", ShadowToast.getTextOfLatestToast())
        val update = fw.findViewById<Button>(R.id.button_update)
        // Steps tasks until the button turns into CANCEL. Tapping it then disconnects the train,
        // clears the updater and relabels the button RETURN HOME.
        while (update.text != "CANCEL") looper.runOneTask()
        AppHost.tap(update)
        assertFalse(train.connected)
        assertNull(fw.updater)
        assertEquals("RETURN HOME", update.text)
    }

    @Test
    fun uiTestToastsGamepadButtons() {
        val test = menu(AppHost.launch(), "UI Test")
        // Each gamepad key shows a toast with its letter.
        for ((code, name) in listOf(KeyEvent.KEYCODE_BUTTON_A to "A", KeyEvent.KEYCODE_BUTTON_B to "B", KeyEvent.KEYCODE_BUTTON_C to "C",
                KeyEvent.KEYCODE_BUTTON_X to "X", KeyEvent.KEYCODE_BUTTON_Y to "Y")) {
            test.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            assertEquals("Button $name", ShadowToast.getTextOfLatestToast())
        }
        // A joystick move with only the Z axis set is reported as the right joystick's left/right
        // movement.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_Z, 0.8f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val t = SystemClock.uptimeMillis()
        test.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
        assertEquals("Right Joystick Left/Right", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun soundTestPitchControlsServicePlayer() {
        val screen = menu(AppHost.launch(), "Sound Test")
        val path = "sounds/diesel/PM_Stretch.wav"
        AppHost.tap(screen.findViewById(R.id.button_pitch))
        // The pitch button registers a player under the sound's path; !! fails if it did not
        // start.
        val player = soundService.playerMap[path]!!
        // The seekbar at max sets the player's pitch to 2.0, checked through
        // SoundService.getPitch.
        screen.findViewById<SeekBar>(R.id.seekbar_pitch).progress = screen.findViewById<SeekBar>(R.id.seekbar_pitch).max
        AppHost.idle()
        assertEquals(2.0f, soundService.getPitch(player), 0.001f)
        AppHost.tap(screen.findViewById(R.id.button_pitch))
        until("pitch sound stopped", 3000) { !soundService.playerMap.containsKey(path) }
    }

    @Test
    fun soundTestStopEndsEveryLoopingShortVoice() {
        val screen = menu(AppHost.launch(), "Sound Test")
        val bell = Sounds.get(Sounds.Scheme.Steam, "Bell1")!!
        AppHost.tap(screen.findViewById(R.id.check_loop_short))
        // With looping on, each Short tap adds a voice keyed by the bell's path plus a "." suffix,
        // so several voices of one sound exist at once.
        repeat(6) { AppHost.tap(screen.findViewById(R.id.button_short)) }
        assertTrue(soundService.playerMap.keys.any { it.startsWith("$bell.") })
        AppHost.tap(screen.findViewById(R.id.button_stop_short))
        // Stop Short must remove every key with that prefix, not just the last voice.
        until("short voices stopped", 3000) { soundService.playerMap.keys.none { it.startsWith("$bell.") } }
    }

    @Test
    fun lightsActivityOpensFromMenu() {
        val lights = menu(AppHost.launch(), "Lights Activity")
        assertTrue(lights is LightsActivity)
        // The lights screen opened from the menu shows its root view.
        assertTrue(lights.findViewById<View>(R.id.activity_lights).isShown)
    }
}
