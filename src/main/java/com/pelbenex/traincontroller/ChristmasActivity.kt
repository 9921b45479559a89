/*
 * Lets the user pick a song and plays its music while a timed script drives one train's lights,
 * horn, bell and speed. The song index and each song script are fetched over HTTP with Volley and
 * cached in shared preferences. If a fetch fails, they are read back from that cache or from
 * bundled assets, and both are plist XML parsed into songList and the songs map. Tapping a row
 * loads that song's script; the play button starts the music plus a 100 ms timer that fires each
 * event once its time has passed. Binding to TrainManager in onStart supplies trainManager and
 * train, and stopping a song cancels the timers and resets lights, sounds and speed.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.pelbenex.traincontroller.databinding.ActivityChristmasBinding
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListFormatException
import com.dd.plist.PropertyListParser

import java.io.IOException
import java.text.ParseException
import java.util.Date
import java.util.Timer

import javax.xml.parsers.ParserConfigurationException

import kotlin.concurrent.fixedRateTimer
import kotlin.math.min

import org.xml.sax.SAXException

import timber.log.Timber

class ChristmasActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChristmasBinding

    /**
     * Songs parsed from the index, in index order; the adapter shows this list, and row positions
     * index into it.
     */
    private var songList = mutableListOf<Song>()
    /**
     * Parsed scripts keyed by the name passed to getSong, which is a song's filename; performSong
     * looks them up by that key, and a later parse of the same name replaces the entry.
     */
    private var songs = mutableMapOf<String, MutableList<SongEvent>>()
    /**
     * Last song handed to playSong, so onStop and the next playSong can stop its music.
     */
    private var currentSong: Song? = null
    private lateinit var trainManager: TrainManager
    private var train: Train? = null
    /**
     * Row last clicked; the play button falls back to it when the list reports no selected item.
     */
    private var selectedIndex: Int = 0
    /**
     * Read from the launching intent in onCreate, which runs before onStart binds the service, so
     * the connection callback already sees it.
     */
    private var trainID = Train.INVALID_ID

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as TrainManager.LocalBinder
            trainManager = binder.service
            // Every train the manager knows is shut down, and the one whose id matches trainID
            // becomes train; if none match, train stays null and the label says so.
            for (t in trainManager.trainList.list) {
                t.shutdown(true, true)
                if (t.id == trainID) {
                    train = t
                }
            }
            binding.textName.text = train?.name ?: "No Train Connected!!"
        }
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Any connect or disconnect broadcast, whatever its train id, beeps and refreshes the list.
     */
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val tID = intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)
            if (tID != TrainManager.INVALID_ID) {
                when (action) {
                    TrainManager.ACTION_CONNECTED -> {
                    }
                    TrainManager.ACTION_DISCONNECTED -> {
                    }
                }
            }
            Sounds.playSound(Sounds.SFX.Beep)
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChristmasBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The fetch is asynchronous: songList fills and the list refreshes later, through
        // parseSongList.
        getSongList()
        // Only logs the names found under the music folder.
        listAssets("sounds/xmas")
        val adapter = SongListAdapter(this)
        binding.listSongs.adapter = adapter
        // A click records the row and fetches its script, so a song's events are ready only after
        // its script has arrived or been loaded from a fallback.
        binding.listSongs.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                Timber.i("item clicked")
                selectedIndex = position
                view.isSelected = true
                val song = songList[position]
                getSong(song.filename)
            }
        }
        binding.buttonPlay.setOnClickListener {
            // The list's own selection is tried first, then the clicked row; with an empty list
            // both give null and the click does nothing.
            val song: Song = binding.listSongs.selectedItem as Song?
                ?: (if (selectedIndex < songList.size) binding.listSongs.getItemAtPosition(selectedIndex) as Song? else null)
                ?: return@setOnClickListener
            playSong(song)
        }

        trainID = intent.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID)
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, TrainManager::class.java)
        // BIND_AUTO_CREATE starts TrainManager if needed; mServiceConnection then sets
        // trainManager and train.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE)

        var filter = IntentFilter()
        filter.addAction(TrainManager.ACTION_CONNECTED)
        filter.addAction(TrainManager.ACTION_DISCONNECTED)
        // Registered locally, so only broadcasts sent through LocalBroadcastManager in this
        // process reach bluetoothReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // The song that is playing is stopped, whichever row was tapped since.
        stopSong(currentSong)

        // Released here to pair with the register and bind done in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothReceiver)
        unbindService(mServiceConnection)
    }

    /**
     * Redraws the rows from songList and scrolls to the top; it runs after every parse of the
     * index and on each train broadcast.
     */
    private fun updateUI() {
        (binding.listSongs.adapter as BaseAdapter).notifyDataSetChanged()
        binding.listSongs.setSelection(0)
    }

    private fun getSongList() {
        // On success the raw index is cached before parsing, so a later failed fetch can reuse it;
        // on failure the cache is tried first, then the bundled asset, and if both are missing the
        // list stays empty.
        val queue = Volley.newRequestQueue(this)
        val url = "https://www.songserver.example/appdata/xmas/song_index.xml"
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response -> //handle success
                saveSongListToLocal(response)
                parseSongList(response)
            },
            { e ->
                //handle failure
                Timber.e(e, "FW Error")
                val results = loadSongListFromLocal() ?: loadSongListFromAsset()
                results?.let {
                    parseSongList(it)
                }
            })
        // The queue's threads end once the request is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(stringRequest)
    }

    private fun parseSongList(response: String) {
        try {
            // The root must be a plist array of dictionaries, each describing one song.
            val rootDict = PropertyListParser.parse(response.toByteArray()) as NSArray
            Timber.i("We parsed as %s", rootDict.toString())
            // Reads at most the first three entries: with five entries the range is 0..2, with one
            // it is 0..0, and with none it is 0..-1, which runs no passes.
            for (i in 0..min(rootDict.count() - 1, 2)) {
                val songDict = rootDict.objectAtIndex(i) as NSDictionary

                var songPack: Boolean? = null
                var music: String? = null
                var name: String? = null
                var filename: String? = null

                val songPackNSObject = songDict.objectForKey("SongPack") as? NSNumber
                if (songPackNSObject != null) {
                    songPack = songPackNSObject.boolValue()
                    Timber.i("SongPack " + songPack)
                }

                val musicNSObject = songDict.objectForKey("Music") as? NSString
                if (musicNSObject != null) {
                    music = musicNSObject.toString()
                    Timber.i("Music " + music)
                }

                val nameNSObject = songDict.objectForKey("Name") as? NSString
                if (nameNSObject != null) {
                    name = nameNSObject.toString()
                    Timber.i("Name " + name)
                }

                val filenameNSObject = songDict.objectForKey("Filename") as? NSString
                if (filenameNSObject != null) {
                    filename = filenameNSObject.toString()
                    Timber.i("Filename " + filename)
                }

                // An entry missing any of the four keys, or holding one with the wrong type, is
                // dropped without a log.
                if (songPack != null && music != null && name != null && filename != null) {
                    songList.add(Song(songPack, music, name, filename))
                }
            }
        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: PropertyListFormatException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs whether parsing succeeded or not, so the list always shows what was added.
            updateUI()
        }
    }

    private fun getSong(name: String) {
        val queue = Volley.newRequestQueue(this)
        val url = "https://www.songserver.example/appdata/xmas/$name.xml"
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response -> //handle success
                val plistresponse: String = "<plist version=\"1.0\">" + response + "</plist>"
                saveSongToLocal(name, plistresponse)
                parseSong(name, plistresponse)
            },
            { e ->
                //handle failure
                Timber.i(e, "FW Error")
                // Fallback order matches getSongList: the cached copy, then the bundled asset;
                // with neither, no entry is stored for this name.
                val results = loadSongFromLocal(name) ?: loadSongFromAsset(name)
                results?.let {
                    parseSong(name, it)
                }
            })
        // The queue's threads end once the request is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(stringRequest)
    }

    private fun parseSong(name: String, response: String) {
        try {
            val rootDict = PropertyListParser.parse(response.toByteArray()) as NSArray
            Timber.i("We parsed as %s", rootDict.toString())
            val songEvents = mutableListOf<SongEvent>()
            // Unlike the index, every entry is read; an empty array stores an empty event list.
            for (i in 0..rootDict.count() - 1) {
                val songDict = rootDict.objectAtIndex(i) as NSDictionary

                var time: Float? = null
                var instruction: String? = null
                var param1: Float? = null
                var param2: Float? = null
                var param3: Float? = null

                val timeNSObject = songDict.objectForKey("time") as? NSNumber
                if (timeNSObject != null) {
                    time = timeNSObject.floatValue()
                }

                val instructionNSObject = songDict.objectForKey("Instruction") as? NSString
                if (instructionNSObject != null) {
                    instruction = instructionNSObject.toString()
                }

                if (songDict.containsKey("param1")) {
                    val param1NSObject = songDict.objectForKey("param1") as? NSNumber
                    if (param1NSObject != null) {
                        param1 = param1NSObject.floatValue()
                    }
                }
                if (songDict.containsKey("param2")) {
                    val param2NSObject = songDict.objectForKey("param2") as? NSNumber
                    if (param2NSObject != null) {
                        param2 = param2NSObject.floatValue()
                    }
                }
                if (songDict.containsKey("param3")) {
                    val param3NSObject = songDict.objectForKey("param3") as? NSNumber
                    if (param3NSObject != null) {
                        param3 = param3NSObject.floatValue()
                    }
                }

                // time and Instruction are required; missing params stay null, and performEvent
                // skips an instruction whose needed params are null.
                if (time != null && instruction != null) {
                    songEvents.add(SongEvent(time, instruction, param1, param2, param3))
                }
            }
            // Stored only after the whole array is read; a throw partway leaves any earlier entry
            // for this name in place.
            songs.put(name, songEvents)
        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: PropertyListFormatException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    /**
     * Any song still playing is stopped first and the state reset, before currentSong is replaced.
     * Then the play button acts as a toggle: if selected, this press stops the music and clears
     * the button; otherwise it starts the music and the script.
     */
    private fun playSong(song: Song) {
        stopSong(currentSong)
        currentSong = song
        // Built with the same prefix stopSong uses, so both address the same sound.
        val sound = "sounds/xmas/" + song.music
        if (binding.buttonPlay.isSelected) {
            Sounds.stopSound(sound)
            binding.buttonPlay.isSelected = false
            stopSong()
        } else {
            Sounds.playSound(sound)
            binding.buttonPlay.isSelected = true
            performSong(song)
        }
    }

    private var activeTimer: Timer? = null
    /**
     * With a song, its music stops; in every case the script timer is cancelled and resetState
     * silences the train. The default null skips only the music.
     */
    private fun stopSong(song: Song? = null) {
        song?.let {
            val sound = "sounds/xmas/" + it.music
            Sounds.stopSound(sound)
        }
        activeTimer?.cancel()
        resetState()
    }

    /**
     * Script times are seconds from this start: an event at 1.5 fires on the first tick after 1500
     * ms. Events run in list order, at most one per 100 ms tick, so an event waits until every
     * earlier one in the list has run.
     */
    private fun performSong(song: Song) {
        var i = 0
        val songTimeInitial = Date().time
        // If the script for this song has not been parsed yet, no timer starts.
        val events = songs[song.filename]
        events?.let {
            // The timer thread is not the UI thread, so performEvent and the light helpers post
            // their view changes with runOnUiThread.
            activeTimer = fixedRateTimer(daemon = false, initialDelay = 0, period = 100) {
                if (i < it.size) {
                    val songTime = Date().time - songTimeInitial
                    val event = it[i]
                    if (event.time * 1000 < songTime) {
                        performEvent(event)
                        i++
                    }
                } else {
                    // After the last event the timer cancels itself and clears the play button,
                    // leaving lights and speed as the script left them.
                    activeTimer?.cancel()
                    runOnUiThread {
                        binding.buttonPlay.isSelected = false
                    }
                }
            }
        }
    }

    /**
     * Maps one script instruction to a train action after showing its name. LightFlashOn takes p1
     * as the toggle period in seconds and p2 as state. Speed takes p1, SpeedFade takes start, end
     * and duration from p1 to p3, and SetMotorOffset takes p1. If a needed param is null the
     * action is skipped; unknown names are only logged.
     */
    internal fun performEvent(event: SongEvent) {
        runOnUiThread {
            binding.textState.text = event.instruction
        }
        when (event.instruction) {
            "LightFlashOn" -> {
                event.p1?.let { time -> event.p2?.let { state -> flashOn(time, state) } }
            }
            "LightFlashOff" -> {
                flashOff()
            }
            "LightOn" -> {
                lightOn()
            }
            "LightOff" -> {
                lightOff()
            }
            "LongHornOn" -> {
                hornOn()
            }
            "LongHornOff" -> {
                hornOff()
            }
            "ShortHorn" -> {
                shortHornOn()
            }
            "BellOn" -> {
                bellOn()
            }
            "BellOff" -> {
                bellOff()
            }
            "Speed" -> {
                event.p1?.let { setSpeed(it) }
            }
            "SpeedFade" -> {
                event.p1?.let { start -> event.p2?.let { end -> event.p3?.let { time -> setSpeedFade(start, end, time) } } }
            }
            "SetMotorOffset" -> {
                event.p1?.let { motorOffset(it) }
            }
            else -> {
                Timber.i("unhandled instruction ${event.instruction}")
            }
        }
    }

    /**
     * Flashing stops before the lights go off, so the flash timer cannot turn them back on. The
     * fade stops before speed is set to 0, so a later fade step cannot overwrite the zero.
     */
    private fun resetState() {
        flashOff()
        lightOff()
        bellOff()
        hornOff()
        shortHornOff()
        speedFadeOff()
        setSpeed(0.0f)
    }

    /**
     * Called from timer threads too, so view changes go through runOnUiThread while the train
     * command is sent from the calling thread.
     */
    private fun lightOn() {
        runOnUiThread {
            binding.lightsRight.isSelected = true
            binding.lightsLeft.isSelected = true
        }
        train?.let {
            trainManager.setLight(it, true)
        }
    }

    private fun lightOff() {
        runOnUiThread {
            binding.lightsRight.isSelected = false
            binding.lightsLeft.isSelected = false
        }
        train?.let {
            trainManager.setLight(it, false)
        }
    }

    /**
     * At most one flash runs: flashOn cancels the previous timer, and flashOff cancels and clears
     * it.
     */
    var flashTimer: Timer? = null
    private fun flashOn(time: Float, state: Float) {
        Timber.i("set light flash to " + time + ", " + state)

        // Starts false, so the first tick, which comes at once, turns the lights on.
        var flashOn = false
        // The period is time seconds in milliseconds, and each tick toggles the lights, so a full
        // on/off cycle lasts 2 × time. java.util.Timer rejects a period below 1 ms, so time must
        // be at least 0.001. state is only logged.
        // A flash already running is replaced, not left toggling.
        flashTimer?.cancel()
        flashTimer = fixedRateTimer("speedFade", false, 0, (time * 1000).toLong()) {
            Timber.i("flash timer on/off")
            if (flashOn) {
                lightOff()
            } else {
                lightOn()
            }
            flashOn = !flashOn
        }
        Timber.i("flash timer after")
    }

    private fun flashOff() {
        flashTimer?.cancel()
        flashTimer = null
        lightOff()
    }

    /**
     * Each sound helper asks the train for its theme sound and plays or stops it through Sounds;
     * with no train the value passed is null.
     */
    private fun bellOn() {
        val bell = train?.getSound(Sounds.Theme.Bell)
        Sounds.playSound(bell)
    }

    private fun bellOff() {
        val bell = train?.getSound(Sounds.Theme.Bell)
        Sounds.stopSound(bell)
    }

    private fun hornOn() {
        val horn = train?.getSound(Sounds.Theme.WhistleLong)
        Sounds.playSound(horn)
    }

    private fun hornOff() {
        val horn = train?.getSound(Sounds.Theme.WhistleLong)
        Sounds.stopSound(horn)
    }

    private fun shortHornOn() {
        val horn = train?.getSound(Sounds.Theme.WhistleShort)
        Sounds.playSound(horn)
    }

    private fun shortHornOff() {
        val horn = train?.getSound(Sounds.Theme.WhistleShort)
        Sounds.stopSound(horn)
    }

    /**
     * The speed is truncated to an Int before sending: 27.9 becomes 27, and -0.5 becomes 0.
     */
    private fun setSpeed(speed: Float) {
        train?.let {
            trainManager.setSpeed(it, speed.toInt())
        }
        Timber.i("set speed to " + speed)
    }

    /**
     * Only one fade runs at a time; a new fade cancels the old timer before starting.
     */
    var speedFadeTimer: Timer? = null
    private fun setSpeedFade(start: Float, end: Float, time: Float) {
        Timber.i("speed fade start to $start, $end, $time")
        // A fade always takes ten steps. For start 0, end 50 and time 2, step is 5 and stepMillis is 200
        // ms. Speeds 0, 5, … 50 are sent, then speedFade becomes 55, passes end, and the task
        // cancels itself.
        val stepCount = 10
        val step: Float = (end - start) / stepCount
        // time must be at least 0.01 so stepMillis is at least 1, the smallest period Timer
        // accepts. When start equals end, step is 0 and the end test never passes, so the fade
        // runs until cancelled.
        val stepMillis = (time * 1000 / stepCount).toLong()

        var speedFade = start
        speedFadeTimer?.cancel()
        speedFadeTimer = fixedRateTimer("speedFade", false, 0, stepMillis) {
            Timber.i("speed fade timer: $speedFade")
            setSpeed(speedFade)
            speedFade += step
            // The test follows the direction of the fade: from 50 to 0, speedFade falls to -5
            // after 0 is sent, which is below end.
            if (start < end && speedFade > end || start > end && speedFade < end) {
                Timber.i("speed fade timer canceling")
                // This cancel() belongs to the running TimerTask, so it stops only this task;
                // speedFadeOff cancels the whole Timer.
                cancel()
            }
        }
        Timber.i("speed fade timer after")
    }

    /**
     * resetState calls this before setting speed 0.
     */
    fun speedFadeOff() {
        speedFadeTimer?.cancel()
    }

    /**
     * Only logs the value; SetMotorOffset has no other effect.
     */
    private fun motorOffset(value: Float) {
        Timber.i("motor offset $value")
    }

    private fun listAssets(path: String = "") {
        // assets.list returns the names directly under path.
        val files: Array<String>? = assets.list(path)
        for (i in files!!.indices) {
            Timber.i("asset " + files[i])
        }
    }

    private fun saveSongListToLocal(songListXml: String) {
        // The song list and scripts share one preferences file: the list is stored under
        // xmas_song_list and each script under xmas_song_ plus its name. commit writes
        // synchronously before returning.
        val settings = baseContext.getSharedPreferences("com.pelbenex.traincontroller", MODE_PRIVATE)

        val editor = settings.edit()
        editor.putString("xmas_song_list", songListXml)
        editor.commit()
    }

    private fun loadSongListFromLocal(): String? {
        val settings = baseContext.getSharedPreferences("com.pelbenex.traincontroller", MODE_PRIVATE)

        val results = settings.getString("xmas_song_list", "")
        // getString's default is the empty string, so a missing key, like a stored empty string,
        // reads as null and sends the caller on to the asset.
        return if (results == "") null else results
    }

    private fun loadSongListFromAsset(): String? {
        try {
            // The bundled copy lives under christmas/, not under the download path; any exception
            // returns null.
            val inputStream = assets.open("christmas/song_index.xml")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, Charsets.UTF_8)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    private fun saveSongToLocal(name: String, song: String) {
        val settings = baseContext.getSharedPreferences("com.pelbenex.traincontroller", MODE_PRIVATE)

        val editor = settings.edit()
        editor.putString("xmas_song_$name", song)
        editor.commit()
    }

    private fun loadSongFromLocal(name: String): String? {
        val settings = baseContext.getSharedPreferences("com.pelbenex.traincontroller", MODE_PRIVATE)

        val results = settings.getString("xmas_song_$name", "")
        return if (results == "") null else results
    }

    private fun loadSongFromAsset(name: String): String? {
        try {
            val inputStream = assets.open("christmas/$name.xml")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            // Wrapped like a fetched script so parseSong sees the same shape from all three
            // sources.
            return "<plist version=\"1.0\">" + String(buffer, Charsets.UTF_8) + "</plist>"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Holds the row's label so getView looks it up once per inflated row.
     */
    private class SongRowHolder(row: View?) {
        val label: TextView

        init {
            label = row!!.findViewById<TextView>(R.id.text_name)
        }
    }

    /**
     * Serves songList straight to the ListView; items are Song objects and ids are positions.
     */
    inner class SongListAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return songList.size
        }

        override fun getItem(position: Int): Any {
            return songList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled row carries its holder in its tag, so only new rows are inflated and
         * searched; each call sets the label to that position's song name.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: SongRowHolder
            var row = convertView
            if (row == null) {
                row = inflater.inflate(R.layout.view_song_row, parent, false)
                holder = SongRowHolder(row)
                row.tag = holder
            } else {
                holder = row.tag as SongRowHolder
            }

            holder.label.text = songList[position].name
            return row
        }
    }
}
