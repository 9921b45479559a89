/*
 * Robolectric tests that drive the train control screen the way a user reaches it. Each test
 * launches the app through AppHost, connects StandInTrain objects from the main list, and opens
 * ControlActivity, then acts through taps, built touch events, menu clicks and the panel dialogs.
 * Results are read in three places: the StandInTrain's speed, accessories and tuning fields, the
 * per-train SharedPreferences file, and SoundService's playerMap. Those effects arrive after the
 * UI action, so checks poll through until, which steps AppHost in slices of 50. The @Before method
 * replaces the shared TrainLight.lights map, so light edits made by one test do not carry into the
 * next.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.pelbenex.traincontroller.host.AppHost
import com.pelbenex.traincontroller.host.StandInTrain
import com.takisoft.preferencex.EditTextPreference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The control screen, its panels and the train settings, driven from the app's start. */
@RunWith(RobolectricTestRunner::class)
class DrivingTest {

    /**
     * Polls done, calling AppHost.run(50) and taking 50 off the budget each round, so the default
     * 5000 allows at most 100 rounds. The function never throws on timeout; it only returns false,
     * which is why callers wrap it in assertTrue. With ms of 0 or less, it checks done without
     * running anything.
     */
    private fun until(ms: Long = 5000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { AppHost.run(50); left -= 50 }
        // The condition is checked once more after the loop, so a state that turns true during the
        // last run still counts as a pass.
        return done()
    }

    /**
     * The preferences file name joins the package name with the train's address. Because every
     * test uses a different address, each test gets its own file. Tests write to it before drive()
     * to set up a train and read it after a panel closes to check what was saved.
     */
    private fun prefs(t: StandInTrain) = AppHost.app.getSharedPreferences("com.pelbenex.traincontroller.${t.address}", Context.MODE_PRIVATE)

    /**
     * Matches on the Bluetooth device address. A Train whose device is null never matches, and
     * first throws NoSuchElementException when no Train matches.
     */
    private fun train(t: StandInTrain) = AppHost.trainManager.getTrains().first { it.device?.address == t.address }

    /** The app launched with the trains advertising, each connected from its row's connect button. */
    private fun connected(vararg trains: StandInTrain): Activity {
        // Waits until the list shows exactly one row per train passed in before tapping anything.
        val main = AppHost.launch()
        val list = main.findViewById<ListView>(R.id.listView)
        assertTrue("rows", until { list.childCount == trains.size })
        // Row i is tapped and then trains[i] is awaited, so the list rows must appear in the same
        // order as the arguments.
        for (i in trains.indices) {
            AppHost.tap(list.getChildAt(i).findViewById(R.id.button_connect))
            // Connection counts only when the StandInTrain reports it and the app's Train has read
            // its tuning, so tests that open the tuning panel later find values already loaded.
            assertTrue("connected", until { trains[i].connected && train(trains[i]).tuning != null })
        }
        return main
    }

    /** Single opens the control screen; the train is powered on. */
    private fun drive(t: StandInTrain): ControlActivity {
        AppHost.tap(connected(t).findViewById(R.id.button_single))
        // AppHost.follow() returns the activity the tap started. The cast throws if Single opened
        // anything other than ControlActivity.
        val control = AppHost.follow() as ControlActivity
        AppHost.tap(control.findViewById(R.id.button_power))
        return control
    }

    /** One touch event at x on the view (its own coordinates), with `count` fingers down. */
    private fun touch(view: View, action: Int, x: Float = view.width / 2f, count: Int = 1) {
        // Pointer ids run from 0 to count-1. Each pointer sits 20 px right of the one before it,
        // at the view's vertical centre; with count 2 and x 50, the pointers are at 50 and 70.
        val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { this.x = x + it * 20; y = view.height / 2f } }
        val t = SystemClock.uptimeMillis()
        // The action is passed through unchanged, so callers must encode the pointer index
        // themselves for ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        val event = MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        // Idling after dispatch lets work the view posted run before the caller's next assertion.
        AppHost.idle()
    }

    /** A finger on the throttle: down at the first progress position, through the others, up at the last. */
    private fun slide(bar: SeekBar, vararg at: Int) {
        // Maps a progress value to an x inside the padded track. For example, with width 200,
        // padding 10 on each side and max 20, p=5 gives 10 + 5*180/20 = 55.
        val x = { p: Int -> bar.paddingLeft + p * (bar.width - bar.paddingLeft - bar.paddingRight) / bar.max.toFloat() }
        // The first value is ACTION_DOWN, the last is ACTION_UP and any in between are
        // ACTION_MOVE. Callers repeat the final value (…, 8, 8) so the finger lifts where it
        // stopped; two equal values make a tap. A single value only sends DOWN, because index 0 is
        // tested first.
        at.forEachIndexed { i, p ->
            touch(bar, if (i == 0) MotionEvent.ACTION_DOWN else if (i == at.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x(p))
        }
    }

    private fun <T : DialogFragment> dialog(control: ControlActivity, tag: String): T {
        // Idling first runs the fragment transaction the opening tap committed; without it,
        // findFragmentByTag would not yet see the dialog.
        AppHost.idle()
        // The cast is unchecked, so the dialog's type is not verified here.
        @Suppress("UNCHECKED_CAST") return control.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Half a second of screen frames: the host draws none, and the pager's smooth scroll ends in a draw. */
    private fun frames(activity: Activity) {
        val screen = activity.window.decorView
        // The bitmap takes the decor view's size, and Bitmap.createBitmap throws when either side
        // is 0, so the activity must already be laid out.
        val canvas = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        // Ten draws with AppHost.run(50) after each make up the half second named above.
        repeat(10) { screen.draw(canvas); AppHost.run(50) }
    }

    /**
     * Only focuses and sets text. The callers then move focus elsewhere or tap Save to get the
     * value sent to the train.
     */
    private fun type(view: View, field: Int, text: String) = view.findViewById<EditText>(field).run { requestFocus(); setText(text) }

    /**
     * Casting a missing entry (null) to SoundService throws, so this fails if the service has not
     * been registered with AppHost.
     */
    private fun sounds() = AppHost.services[SoundService::class.java] as SoundService

    @Before
    fun freshLights() {
        // Four ports: ACC1 and ACC2 with On/Off type, ACC3 and ACC4 with the ditch types.
        // Assigning a new map each time replaces any entries an earlier test's light panel
        // changed.
        TrainLight.lights = mutableMapOf("ACC1" to TrainLight("ACC1", "Front", "On/Off"), "ACC2" to TrainLight("ACC2", "Rear", "On/Off"),
            "ACC3" to TrainLight("ACC3", "Ditch 1", "Ditch1"), "ACC4" to TrainLight("ACC4", "Ditch 2", "Ditch2"))
    }

    @Test
    fun onePagePerTrainStartingAtTheChosenOne() {
        val a = StandInTrain("D8:00:00:00:08:01", "Alpha")
        val b = StandInTrain("D8:00:00:00:08:02", "Bravo")
        val main = connected(a, b)
        val list = main.findViewById<ListView>(R.id.listView)
        // The Bravo row is found by its name text rather than by position.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_name).text == "Bravo" }
        // An item click on the row itself, not its connect button, opens the control screen for
        // that row's train.
        list.performItemClick(row, list.indexOfChild(row), 0)
        val control = AppHost.follow() as ControlActivity
        val pager = control.findViewById<ViewPager>(R.id.pager)
        // One pager page per connected train, and the chosen train's page (index 1) is current,
        // with its name as the title.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals("Bravo", control.title)
        // Each ControlFragment must hold the same Train object that ControlActivity.getTrain
        // returns for that page.
        for (page in control.supportFragmentManager.fragments.filterIsInstance<ControlFragment>()) {
            assertSame(page.train, control.getTrain(page))
        }
        assertEquals(View.INVISIBLE, control.findViewById<View>(R.id.button_right).visibility)
        AppHost.tap(control.findViewById(R.id.button_left))
        frames(control)
        assertEquals(0, pager.currentItem)
        assertEquals("Alpha", control.title)
        assertEquals(View.INVISIBLE, control.findViewById<View>(R.id.button_left).visibility)
        AppHost.tap(control.findViewById(R.id.button_right))
        frames(control)
        assertEquals("Bravo", control.title)
    }

    @Test
    fun powerThrottleAndStop() {
        val t = StandInTrain("D8:00:00:00:09:01", "Power")
        val control = drive(t)
        val train = train(t)
        AppHost.tap(control.findViewById(R.id.button_bell))
        touch(control.findViewById(R.id.button_whistle1), MotionEvent.ACTION_DOWN)
        // The !! fails here if the train's sound scheme has no sound for one of these themes.
        val requested = listOf(Sounds.Theme.PowerOn, Sounds.Theme.Bell, Sounds.Theme.WhistleShort).map { train.getSound(it)!! }
        // The check uses startsWith so that it matches playerMap keys that are either the sound's
        // own name or that name with a suffix.
        assertTrue(until { requested.all { sound -> sounds().playerMap.keys.any { it.startsWith(sound) } } })
        val throttle = control.findViewById<SeekBar>(R.id.seek_speed)
        // Steps the throttle from 0 to 8 one position at a time, repeating 8 so the finger lifts
        // there.
        slide(throttle, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8)
        assertEquals(8, throttle.progress)
        assertTrue("speed ${t.speed}", until { t.speed == 8 })
        AppHost.tap(control.findViewById(R.id.button_stop))
        // Stop resets the throttle bar at once (checked without polling), while the train's speed
        // reaches 0 only later, hence the until.
        assertEquals(0, throttle.progress)
        assertTrue(until { t.speed == 0 })
        slide(throttle, 0, 1, 2, 3, 3)
        assertTrue(until { t.speed == 3 })
        // The Stop All menu item shows its toast and brings this train to 0 as well.
        shadowOf(control).clickMenuItem(R.id.action_stop_all)
        assertEquals("Stopping all Trains!", ShadowToast.getTextOfLatestToast())
        assertTrue(until { t.speed == 0 })
    }

    @Test
    fun lightPanelSendsAndSavesLights() {
        val t = StandInTrain("D8:00:00:00:10:01", "Lamp")
        val control = drive(t)
        AppHost.tap(control.findViewById(R.id.button_light_panel))
        val panel = dialog<LightsDialog>(control, "LightsDialog")
        val view = panel.requireView()
        // Directional lighting is switched off and ACC2 is made visible, so the list then has two
        // rows.
        AppHost.tap(view.findViewById(R.id.check_directional))
        AppHost.tap(view.findViewById(R.id.button_acc2))
        val rows = view.findViewById<ListView>(R.id.listView)
        AppHost.idle()
        assertEquals(2, rows.adapter.count)
        // Rows are LightView instances, and the one for port ACC2 is found by its port field.
        val acc2 = (0 until rows.childCount).map { rows.getChildAt(it) as LightView }.first { it.port == "ACC2" }
        AppHost.tap(acc2.findViewById(R.id.button_light))
        // accessories is indexed from 0, so index 1 is ACC2.
        assertTrue("ACC2 ${t.accessories[1]}", until { t.accessories[1] != 0 })
        // Cancelling the panel is what writes the light settings to the train's preferences.
        panel.requireDialog().cancel()
        AppHost.idle()
        val sp = prefs(t)
        // Each default is the opposite of the expected value (false for lightsSaved and
        // ACC2_visible, true for directionalLighting), so each assertion proves the key was
        // written.
        assertTrue(sp.getBoolean("lightsSaved", false))
        assertTrue(sp.getBoolean("ACC2_visible", false))
        assertFalse(sp.getBoolean("directionalLighting", true))
        // The system destroys the screen (a rotation) with the panel open: it is dismissed too.
        AppHost.tap(control.findViewById(R.id.button_light_panel))
        // Runs the top activity's lifecycle down through pause, stop and destroy.
        AppHost.activities.last().pause().stop().destroy()
    }

    @Test
    fun soundPanelPicksAndSavesSounds() {
        val t = StandInTrain("D8:00:00:00:11:01", "Tooter")
        val control = drive(t)
        val train = train(t)
        val before = train.getSound(Sounds.Theme.Bell)
        AppHost.tap(control.findViewById(R.id.button_sound_panel))
        val panel = dialog<SoundsDialog>(control, "SoundsDialog")
        val rows = panel.requireView().findViewById<ListView>(R.id.listView)
        AppHost.idle()
        // Rows are matched by the SoundRowHolder in their tag, choosing the one whose spinner
        // currently shows "Bell 1".
        val bell = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { (it.tag as? SoundsDialog.SoundRowHolder)?.spinner?.selectedItem == "Bell 1" }
        (bell.tag as SoundsDialog.SoundRowHolder).spinner.setSelection(1)
        AppHost.idle()
        // Changing the spinner changes the train's bell sound before the panel is closed.
        assertNotEquals(before, train.getSound(Sounds.Theme.Bell))
        // After switch_type the rows are rebound to the other scheme's sounds, so the bell row is
        // looked up again.
        AppHost.tap(panel.requireView().findViewById(R.id.switch_type))
        val dieselBell = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { (it.tag as? SoundsDialog.SoundRowHolder)?.spinner?.selectedItem == "Bell 1" }
        (dieselBell.tag as SoundsDialog.SoundRowHolder).spinner.setSelection(2)
        AppHost.idle()
        panel.requireDialog().cancel()
        AppHost.idle()
        // Saved keys take the form "<scheme>.<theme>". The first pick goes under the train's
        // current scheme and the second under Diesel.
        assertEquals("Bell 2", prefs(t).getString("${train.soundScheme.name}.Bell", null))
        assertEquals("Bell 3", prefs(t).getString("Diesel.Bell", null))
    }

    @Test
    fun tuningPanelStopsTrainsStepsAndSaves() {
        val t = StandInTrain("D8:00:00:00:12:01", "Tuner")
        // tuningEnabled has to be set before drive(), so the control screen finds it when it
        // opens.
        prefs(t).edit().putBoolean("tuningEnabled", true).commit()
        val control = drive(t)
        val train = train(t)
        slide(control.findViewById(R.id.seek_speed), 0, 1, 2, 3, 4, 4)
        assertTrue(until { t.speed == 4 })
        AppHost.tap(control.findViewById(R.id.button_tuning_panel))
        // Opening the tuning panel stops a moving train.
        assertTrue(until { t.speed == 0 })
        val view = dialog<TuningDialog>(control, "TuningDialog").requireView()
        AppHost.tap(view.findViewById(R.id.button_add_start_voltage))
        // The tests read the tuning block by index: 0 is start voltage, 1 is update period, 2 is
        // EMF delay and 3 is power factor.
        assertTrue(until { t.tuning[0] == 7.toByte() })
        type(view, R.id.edit_update_period, "15")
        // Moving focus away from the field is what gets the typed period sent; the wait on
        // tuning[1] depends on it.
        view.findViewById<View>(R.id.edit_emf_delay).requestFocus()
        assertTrue(until { t.tuning[1] == 15.toByte() })
        AppHost.tap(view.findViewById(R.id.button_defaults))
        assertTrue(until { t.tuning.contentEquals(StandInTrain.defaultTuning()) })
        type(view, R.id.edit_power_factor, "3")
        AppHost.tap(view.findViewById(R.id.button_save))
        assertTrue("tuning ${t.tuning.toList()}", until { t.tuning[3] == 3.toByte() })
        // The app's Train holds the same bytes the StandInTrain received, so both sides agree
        // after Save.
        assertArrayEquals(train.tuning!!.asByteArray(), t.tuning)
    }

    @Test
    fun trainSettingsRenameAndReturnTheTrain() {
        val t = StandInTrain("D8:00:00:00:13:01", "Oldname")
        val control = drive(t)
        // The id is read before leaving the control screen, so the settings screen's intent and
        // result can be compared with it.
        val id = train(t).id
        AppHost.tap(control.findViewById(R.id.button_settings))
        val settings = AppHost.follow() as TrainSettingsActivity
        assertEquals(id, settings.intent.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID))
        AppHost.idle()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<TrainSettingsFragment>().first()
        val name = fragment.findPreference<EditTextPreference>("trainName")!!
        name.performClick()
        AppHost.idle()
        // The name editor is the last DialogFragment the preference click added.
        val editor = settings.supportFragmentManager.fragments.last { it is DialogFragment } as DialogFragment
        editor.requireDialog().findViewById<EditText>(android.R.id.edit).setText("Newname")
        (editor.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { t.trainName == "Newname" })
        assertTrue(until { train(t).name == "Newname" })
        // Home finishes the settings screen with RESULT_OK and returns the same train id in the
        // result intent.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals(id, shadowOf(settings).resultIntent.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID))
        AppHost.idle()
        assertTrue(settings.isFinishing)
        assertEquals("Newname", prefs(t).getString("name", null))
    }

    @Test
    fun connectBroadcastBeforeTheServiceConnectsIsTakenThenThePageShows() {
        val t = StandInTrain("D8:00:00:00:14:01", "Early")
        connected(t)
        val id = train(t).id
        // The controller is only created and started, not resumed, so the broadcast below arrives
        // before the screen has finished starting.
        val screen = Robolectric.buildActivity(ControlActivity::class.java,
            Intent(AppHost.app, ControlActivity::class.java).putExtra(Train.TRAIN_ID, id)).create().start()
        // sendBroadcastSync delivers the broadcast immediately, before resume(). The screen must
        // hold on to it and show the train's page once it resumes.
        LocalBroadcastManager.getInstance(AppHost.app).sendBroadcastSync(Intent(TrainManager.ACTION_CONNECTED).putExtra(TrainManager.TRAIN_ID, id))
        screen.resume()
        AppHost.idle()
        assertEquals("Early", screen.get().title)
    }

    @Test
    fun leavingTheControlScreenEndsItsChuffsAndReturningResumesThem() {
        val t = StandInTrain("D8:00:00:00:15:01", "Chuffer")
        val control = drive(t)
        val id = train(t).id
        var ends = 0
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            // Counts only ACTION_DONE broadcasts whose "Tag" extra equals this train's id. A
            // missing extra reads as 0, so a train id of 0 would also count untagged ones.
            override fun onReceive(context: Context, intent: Intent) { if (intent.getIntExtra("Tag", 0) == id) ends++ }
        }, IntentFilter(SoundService.ACTION_DONE))
        slide(control.findViewById(R.id.seek_speed), 0, 1, 2, 3, 3)
        // At throttle 3 the test expects at least three finished chuffs within the default polling
        // budget.
        assertTrue("chuffs $ends", until { ends >= 3 })
        control.onBackPressed()
        // The 700 pause lets chuffs already playing end before the counter is reset, so any that
        // finish later show up as a failure.
        AppHost.run(700)
        ends = 0
        AppHost.run(1500)
        assertEquals(0, ends)
        // AppHost.top is the main screen again, and Single reopens the control screen for the same
        // train.
        AppHost.tap(AppHost.top.findViewById(R.id.button_single))
        AppHost.follow()
        assertTrue("chuffs again $ends", until { ends >= 3 })
    }

    @Test
    fun dieselThrottleLoopStopsWithThrottleSoundsAndStartsAgain() {
        val t = StandInTrain("D8:00:00:00:16:01", "Growler")
        // Setting the scheme to Diesel before drive() makes the train use the diesel sounds, which
        // include a throttle loop.
        prefs(t).edit().putString("soundScheme", "Diesel").commit()
        drive(t)
        val train = train(t)
        val loop = train.getSound(Sounds.Theme.ThrottleLoop)!!
        // Unlike the startsWith checks, these use exact keys, so the loop has to be registered
        // under its plain path.
        assertTrue(until { sounds().playerMap.containsKey(loop) })
        train.throttleSoundsEnabled = false
        assertTrue(until { !sounds().playerMap.containsKey(loop) })
        train.throttleSoundsEnabled = true
        assertTrue(until { sounds().playerMap.containsKey(loop) })
    }

    @Test
    fun directionOnlyWhenStoppedReverseIsNegativeAndSwapsTheLights() {
        val t = StandInTrain("D8:00:00:00:20:01", "Reverser")
        val control = drive(t)
        val train = train(t)
        AppHost.tap(control.findViewById(R.id.toggle_light))
        // Turning the light on sets ports 1 and 2 to the two values shown; reversing the direction
        // swaps them, as checked at 387.
        assertTrue(until { t.accessories[0] == 0b1111_1110 && t.accessories[1] == 0b0001_0000 })
        val direction = control.findViewById<View>(R.id.button_direction)
        AppHost.tap(direction)
        assertFalse(train.forward)
        assertTrue(until { t.accessories[0] == 0b0001_0000 && t.accessories[1] == 0b1111_1110 })
        slide(control.findViewById(R.id.seek_speed), 0, 1, 2, 3, 4, 5, 5)
        // In reverse the train receives the throttle value as a negative speed.
        assertTrue("speed ${t.speed}", until { t.speed == -5 })
        // A direction tap while moving is ignored: forward stays false and the speed stays at -5.
        AppHost.tap(direction)
        assertFalse("direction changed while moving", train.forward)
        assertEquals(-5, t.speed)
    }

    @Test
    fun throttleTapsFromRestJumpToFirstSpeedStepThenStepByOne() {
        val t = StandInTrain("D8:00:00:00:21:01", "Stepper")
        // With firstSpeedStep 5, a tap from rest jumps to 5 wherever it lands. Later taps move one
        // step toward where they land: 30 gives 6, and 0 takes it back to 5.
        prefs(t).edit().putInt("firstSpeedStep", 5).commit()
        val control = drive(t)
        val throttle = control.findViewById<SeekBar>(R.id.seek_speed)
        slide(throttle, 20, 20)
        assertEquals(5, throttle.progress)
        assertTrue("speed ${t.speed}", until { t.speed == 5 })
        slide(throttle, 30, 30)
        assertEquals(6, throttle.progress)
        slide(throttle, 0, 0)
        assertEquals(5, throttle.progress)
    }

    @Test
    fun longWhistleWithTwoFingersFlashesTheDitchLights() {
        val t = StandInTrain("D8:00:00:00:22:01", "Ditcher")
        // Presets saved lights so ACC3 and ACC4 are visible with the ditch types, without opening
        // the light panel.
        prefs(t).edit().putBoolean("lightsSaved", true).putString("ACC3_type", "Ditch1").putString("ACC4_type", "Ditch2")
            .putBoolean("ACC3_visible", true).putBoolean("ACC4_visible", true).commit()
        val control = drive(t)
        val train = train(t)
        val whistle = control.findViewById<View>(R.id.button_whistle2)
        touch(whistle, MotionEvent.ACTION_DOWN)
        assertTrue(until { sounds().playerMap.containsKey(train.getSound(Sounds.Theme.WhistleLong)) })
        AppHost.run(300)
        // While only one finger holds the long whistle, ports 3 and 4 stay at 0.
        assertEquals(0, t.accessories[2] + t.accessories[3])
        // ACTION_POINTER_DOWN with pointer index 1 shifted in marks the second pointer, which
        // touch() places 20 px right, as the one going down.
        touch(whistle, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), count = 2)
        val seen = mutableSetOf<Pair<Int, Int>>()
        // Collects every (port 3, port 4) pair seen while polling. The return value is ignored,
        // and the assertion below repeats the check so that the failure message shows what was
        // seen.
        until(2500) { seen.add(t.accessories[2] to t.accessories[3]); seen.containsAll(listOf(254 to 0, 0 to 254)) }
        assertTrue("ditch lights $seen", seen.containsAll(listOf(254 to 0, 0 to 254)))
        // Lifts the second finger first and then the first, matching the order they went down.
        touch(whistle, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), count = 2)
        touch(whistle, MotionEvent.ACTION_UP)
    }

    @Test
    fun tuningStepsStopAtMaxAndMin() {
        val t = StandInTrain("D8:00:00:00:23:01", "Bounded")
        prefs(t).edit().putBoolean("tuningEnabled", true).commit()
        val control = drive(t)
        AppHost.tap(control.findViewById(R.id.button_tuning_panel))
        val view = dialog<TuningDialog>(control, "TuningDialog").requireView()
        for (button in listOf(R.id.button_add_start_voltage, R.id.button_subtract_emf_delay)) {
            // Ten taps on each button push both values past their bounds, so the results must sit
            // at StartVolts.Max and EmfDelay.Min.
            repeat(10) { AppHost.tap(view.findViewById(button)) }
        }
        AppHost.run(300)
        // get(index) reads one signed byte, so the comparison holds only while Max and Min lie in
        // -128..127; the byte order does not affect single-byte reads.
        val block = ByteBuffer.wrap(t.tuning).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(TrainTuning.StartVolts.Max.value, block.get(0).toInt())
        assertEquals(TrainTuning.EmfDelay.Min.value, block.get(2).toInt())
    }
}
