/*
 * Plays, fades, stops and tunes sounds for requests that arrive as local broadcasts, which the
 * receiver at the end dispatches. Named and ID plays create native players, kept as Long handles
 * in playerMap; queue requests use SoundPoolPlayer objects in soundMap; sequencer requests go by
 * name straight to native calls. A named stop checks mediaMap, soundMap and playerMap and fades
 * each match on its own daemon Timer until the volume reaches FLOAT_VOLUME_MIN, then stops and
 * removes it. statusMap links the receiver and the timer threads, so a play during a native fade
 * ends that fade and keeps the player.
 */
package com.pelbenex.traincontroller

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

class SoundService : Service() {
    private val runnable = Runnable { }

    /**
     * The receiver's play and stop paths write this map, and fade timer tasks read and change it
     * on their own threads, hence a concurrent map. Its keys are the same full keys as playerMap.
     */
    var statusMap : MutableMap<String, Status> = ConcurrentHashMap()

    /**
     * Native player handles by key: the asset name, "name.instance" for a nonzero instance, or the
     * decimal string of a resource ID. Only nonzero handles are stored. Fade tasks remove entries
     * from their timer threads while the receiver reads and iterates this map, which a
     * ConcurrentHashMap allows.
     */
    var playerMap : MutableMap<String, Long> = ConcurrentHashMap()

    /**
     * Volume floor for every fade. tweakVolume clamps to exactly this value, and each fade task
     * stops its player once the volume is at or below it. Example: 0.015 - 0.02 clamps to 0.001,
     * which ends the fade on that tick.
     */
    val FLOAT_VOLUME_MIN = 0.001f
    private val FLOAT_VOLUME_MAX = 1.0f


    private val PITCH_MIN = 0.0f
    private val PITCH_MAX = 1.0f

    /**
     * Clamp bounds used by tweakReverb and also by tweakPitch.
     */
    private val REVERB_MIX_MIN = 0.0f
    private val REVERB_MIX_MAX = 1.0f


    /**
     * The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside this
     * app process arrive. Those sent with sendBroadcast are delivered later on the main thread, so
     * none is handled before onCreate, including the native setup, has returned.
     */
    override fun onCreate() {
        super.onCreate()
        Timber.i("onCreate")
        val t = Thread(this.runnable)
        t.start()


        // Fresh maps on each creation of the service; playerMap and statusMap are not reset here.
        soundMap = HashMap<String, SoundPoolPlayer?>()
        mediaMap = HashMap<String, NewMediaPlayer?>()

        // Every action the receiver handles must be added here, or its broadcasts never reach
        // onReceive.
        val soundFilter = IntentFilter()
        soundFilter.addAction(ACTION_PLAY)
        soundFilter.addAction(ACTION_STOP)
        soundFilter.addAction(ACTION_STOP_ALL)
        soundFilter.addAction(ACTION_CONFIG)
        soundFilter.addAction(ACTION_INIT_QUEUE)

        soundFilter.addAction(ACTION_SEQUENCER_INIT)

        soundFilter.addAction(ACTION_SEQUENCER_ADD)
        soundFilter.addAction(ACTION_SEQUENCER_PLAY)
        soundFilter.addAction(ACTION_SEQUENCER_STOP)
        soundFilter.addAction(ACTION_SEQUENCER_NEXT)
        soundFilter.addAction(ACTION_SEQUENCER_CONFIG)

        LocalBroadcastManager.getInstance(this).registerReceiver(this.soundReceiver, soundFilter)

        initSuperpowered()

    }

    /**
     * Returns the base class result, which is START_STICKY for current apps.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning null makes the service start-only; clients reach it through broadcasts.
     */
    override fun onBind(intent: Intent): IBinder? {
        Timber.i("onBind")
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
        // Unregistering first stops new requests from adding players while the existing ones are
        // stopped and released below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.soundReceiver)
        // The players go with the service.
        for (player in playerMap.values) onStop(player)
        for (player in soundMap.values) player?.release()
    }

    /**
     * Stopping is set when a stop begins. Cancel is set when a play arrives during Stopping, and
     * the fade timer changes it to Cancelling when it gives up the fade.
     */
    enum class Status {
        Playing,
        Stopping,
        Cancel,
        Cancelling
    }

    /**
     * Reads the device's preferred output sample rate and frames per buffer, which AudioManager
     * reports as decimal strings (for example "48000" becomes 48000), and hands both to native
     * setGlobalParams before any player is made. A missing property makes the !! throw, and a
     * non-numeric one makes parseInt throw; either one fails onCreate.
     */
    private fun initSuperpowered() {
        val myAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val sampleRateString = myAudioManager!!.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        val sampleRate = Integer.parseInt(sampleRateString!!)
        val bufferSizeString = myAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        val bufferSize = Integer.parseInt(bufferSizeString!!)

        this.setGlobalParams(sampleRate, bufferSize)
    }

    /**
     * Every named play goes to the native player path, whatever the value of isLong.
     */
    private fun playSound(name: String, looping: Boolean, volume: Float = 1.0f, isLong: Boolean = false, instance: Int = 0, reset: Boolean = false): Boolean {
        return playSoundWithSuperpowered(name, looping, volume, instance, reset)
    }

    /**
     * Creates a SoundPoolPlayer from the asset's file descriptor on first use and starts it. Later
     * calls restart it only if it is not already playing. Returns true only for such a restart.
     */
    private fun playSoundWithSoundPool(name: String, looping: Boolean, volume: Float): Boolean {
        var returnValue = false

        var soundPlayer = soundMap[name]


        if (soundPlayer == null) {
            try {
                val afd = applicationContext.assets.openFd(name)

                soundPlayer = SoundPoolPlayer.create(applicationContext, afd)
                soundPlayer.looping = looping
                soundPlayer.setVolume(volume)
                soundPlayer.play()
                returnValue = false
            } catch (e: Exception) {
                Timber.e(e, "Exception")
            } finally {
                // Stored even when creation threw. The value is then null, so the next call for
                // this name tries creation again.
                soundMap[name] = soundPlayer
            }

        } else {
            if (soundPlayer.isPlaying()) {
                returnValue = false
            } else {
                soundPlayer.looping = looping
                soundPlayer.play()
                returnValue = true
            }
        }
        return returnValue
    }

    private var mediaMap : HashMap<String, NewMediaPlayer?> = HashMap<String, NewMediaPlayer?>()

    private var soundMap : HashMap<String, SoundPoolPlayer?> = HashMap<String, SoundPoolPlayer?>()

    /**
     * Keeps one NewMediaPlayer per asset name. The first call creates, prepares and starts it.
     * Later calls restart an idle player and return true, or set a player that is still playing
     * back to FLOAT_VOLUME_MAX and return false.
     */
    private fun playSoundWithMediaPlayer(name: String, looping: Boolean): Boolean {
        var returnValue = false


        var mediaPlayer = mediaMap.get(name)
        if (mediaPlayer == null) {

            mediaPlayer = NewMediaPlayer()
            mediaPlayer.setOnCompletionListener(soundCompletionListener);
            mediaPlayer.setOnErrorListener(soundErrorListener);
            // Put in the map before setup, so the entry exists whether or not the data source and
            // prepare succeed.
            mediaMap[name] = mediaPlayer

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                val afd = applicationContext.assets.openFd(name)
                mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                mediaPlayer.prepare()
            } catch (e: IllegalArgumentException) {
                Timber.d("IllegalArgumentException")
            } catch (e: IOException) {
                Timber.e(e, "IOException trying to play path")
            } finally {
                mediaPlayer.setLooping(looping)
                mediaPlayer.start()
            }
        } else {
            var isPlaying = false
            try {
                // An IllegalStateException from isPlaying is taken as not playing, so the player
                // is started again.
                isPlaying = mediaPlayer.isPlaying
            } catch (e: IllegalStateException) {
            }
            if (!isPlaying) {
                mediaPlayer.setLooping(looping)
                mediaPlayer.start()
                returnValue = true
            } else {
                mediaPlayer.setVolume(FLOAT_VOLUME_MAX)
                returnValue = false
            }
        }
        return returnValue
    }

    /**
     * The full key is the name alone for instance 0, else "name.instance", so "horn" with instance
     * 3 is keyed "horn.3" and can play alongside plain "horn". An existing key is replayed through
     * onPlay with the requested volume and reset flag. A new key gets a native player, which is
     * kept only when its handle is nonzero.
     */
    private fun playSoundWithSuperpowered(name: String, looping: Boolean, volume: Float, instance: Int, reset: Boolean = false): Boolean {
        var returnValue = false
        val result: Long

        var fullname = name

        if (instance != 0) {
            fullname = String.format("%s.%d", name, instance)
        }

        val existing = playerMap[fullname]

        if (existing != null) {
            // statusMap is keyed by fullname, as in the stop path, so a replay cancels the fade of
            // the same instance.
            if (statusMap[fullname] == Status.Stopping) {
                statusMap[fullname] = Status.Cancel
            } else {
                statusMap[fullname] = Status.Playing
            }
            onPlay(existing, volume, reset)
        } else {
            try {
                // name goes in as the path and fullname as the key, so several instances can share
                // one asset.
                result = AudioPlayer(this.assets, packageResourcePath, name, fullname, looping)

                Timber.i("Player creation returned %s", result)

                if (result != 0L) {
                    this.playerMap[fullname] = result
                    // Sounds.hasReverb is asked with the plain name, so all instances of a sound
                    // share this choice. Only the mix is given a value, 0.35; the other reverb
                    // arguments get -1, the same pattern used wherever a single reverb value is
                    // set.
                    if (Sounds.hasReverb(name)) {
                        setReverb(result, -1.0f, -1.0f, 0.35f, -1.0f)
                    }
                    setVolume(result, volume)
                }
            } catch (e: Exception) {
                Timber.w("Exception trying to play audio")
            }
        }

        return returnValue
    }

    private val soundCompletionListener = MediaPlayer.OnCompletionListener { player -> Timber.i("Sound finished") }

    private val soundErrorListener = MediaPlayer.OnErrorListener { player, what, extra ->
        Timber.i("Sound Error: %s", what)
        false
    }

    /**
     * Plays a raw resource by ID through the native player, keyed by the ID's decimal string. A
     * replay passes the volume parameter to onPlay. A new player has looping applied with
     * setLooping after creation.
     */
    private fun playSound(id: Int, looping: Boolean, volume: Float = 1.0f): Boolean {

        var returnValue = false
        var result: Long

        val key = id.toString()
        val existing = playerMap[key]

        if (existing != null) {
            onPlay(existing, volume, false)
        } else {
            try {
                // openRawResourceFd gives the resource's offset and length inside the APK. Only
                // those numbers and packageResourcePath go to AudioPlayer2, so the descriptor is
                // closed at once. A resource stored compressed makes this call throw, and the
                // catch below logs it.
                val afd = this.resources.openRawResourceFd(id)
                val start = afd.startOffset
                val length = afd.length
                afd.parcelFileDescriptor.close()

                Timber.i("Package Resource Path: $packageResourcePath start: $start length: $length")

                result = AudioPlayer2(this.assets, packageResourcePath, key, start, length)

                Timber.i("Player creation returned %s", result)

                if (result != 0L) {
                    this.playerMap[key] = result
                    setLooping(result, looping)
                }
            } catch (e: Exception) {
                Timber.w("Exception trying to play audio")
            }
        }

        return returnValue
    }


    /**
     * Needs a queue created earlier by ACTION_INIT_QUEUE; an unknown queue name is ignored without
     * a log.
     */
    private fun playSoundInQueue(queue: String, index: Int, looping: Boolean) {
        var player = soundMap[queue]

        if (player != null) {
            player.addToQueue(index, looping)
        }
    }

    /**
     * Checks all three maps under the same full key and stops each match with fading on. The
     * returned value comes from the last map that had a match, and it is false when none did.
     */
    private fun stopSound(name: String, isLong: Boolean = false, instance: Int = 0, withPitch: Boolean = false): Boolean {
        var fullname = name
        var returnValue = false

        if (instance != 0) {
            fullname = String.format("%s.%d", name, instance)
        }


        var existing: Any? = mediaMap[fullname]
        if (existing != null) {
            returnValue = stopSoundWithMediaPlayer(fullname, true)
        }
        existing = soundMap[fullname]
        if (existing != null) {
            returnValue = stopSoundWithSoundPool(fullname, true)
        }
        existing = playerMap[fullname]
        if (existing != null) {
            returnValue = stopSoundWithSuperpowered(fullname, true, withPitch)
        }
        return returnValue
    }

    private fun stopSound(id: Int): Boolean {
        return stopSoundWithSuperpowered(id)
    }

    /**
     * Stops the ID's native player at once, with no fade, and keeps its playerMap entry. A later
     * play of the same ID then resumes it through onPlay instead of creating a new player. Always
     * returns true.
     */
    private fun stopSoundWithSuperpowered(id: Int): Boolean {
        val key = id.toString()

        val existing = playerMap[key]

        if (existing != null && existing != 0L) {
            onStop(existing)
        }

        return true
    }

    /**
     * Marks the key Stopping first, even when no player exists, so a play during the fade can turn
     * the status into Cancel. It picks one of four ways: a reverb fade when the player has reverb,
     * a volume and pitch fade when pitchFade is set, a plain volume fade, or an immediate stop.
     * Each fade runs on its own daemon Timer thread.
     */
    private fun stopSoundWithSuperpowered(path: String, fading: Boolean = true, pitchFade: Boolean = false): Boolean {
        val existing = this.playerMap[path]

        statusMap[path] = Status.Stopping

        var returnValue = true

        if (existing != null) {
            if (fading && hasReverb(existing)) {
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // On a replay, this.cancel() runs the override below, which sets the
                        // volume back to FLOAT_VOLUME_MAX, and timer.cancel() ends the timer
                        // thread. Calling timer.cancel() alone would skip that volume reset.
                        if (replayed(path)) {
                            this.cancel()
                            timer.cancel()
                        } else {
                            tweakVolume(existing, -0.02f)
                            tweakReverb(existing, -0.01f)

                            if (pitchFade) {
                                tweakPitch(existing, -0.002f)
                            }

                            // Volume drops 0.02 every 10 ms, so going from 1.0 to 0.001 takes
                            // about 50 ticks, or 0.5 s. Over the same time the reverb mix drops by
                            // up to 0.5, and the pitch by 0.1 when pitchFade is set. At the floor
                            // the player is stopped and its entry removed.
                            if (getVolume(existing) <= FLOAT_VOLUME_MIN) {
                                onStop(existing)
                                playerMap.remove(path)
                                timer.cancel()
                                timer.purge()
                            }
                        }
                    }

                    // Only the replay path calls this override. The normal end of the fade cancels
                    // the Timer, which does not call TimerTask.cancel, so a finished fade does not
                    // jump back to full volume.
                    override fun cancel(): Boolean {
                        setVolume(existing, FLOAT_VOLUME_MAX)
                        return super.cancel()
                    }
                }, 0, 10)
            } else if (fading && pitchFade) {
                // Same 10 ms tick and steps as the reverb fade, without the reverb change: about
                // 50 ticks from full volume, with the pitch falling 0.1 in that time. On a replay
                // no volume reset is done here, unlike the reverb fade.
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // A replay during the fade keeps the player: the fade ends here.
                        if (replayed(path)) {
                            timer.cancel()
                            return
                        }

                        tweakVolume(existing, -0.02f)
                        tweakPitch(existing, -0.002f)

                        if (getVolume(existing) <= FLOAT_VOLUME_MIN) {
                            onStop(existing)
                            playerMap.remove(path)
                            timer.cancel()
                            timer.purge()
                        }

                    }
                }, 0, 10)
            } else if (fading) {
                // Step and period are both halved: -0.01 every 5 ms. From 1.0 it takes about 100
                // ticks, again about 0.5 s, to reach the floor.
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // A replay during the fade keeps the player: the fade ends here.
                        if (replayed(path)) {
                            timer.cancel()
                            return
                        }
                        tweakVolume(existing, -0.01f)
                        if (getVolume(existing) <= FLOAT_VOLUME_MIN) {
                            // A failing onStop is swallowed so the entry is still removed and the
                            // timer still ends. An uncaught exception would end the timer thread
                            // and leave the key in playerMap.
                            try {
                                onStop(existing)
                            } catch (e: Exception) {

                            }
                            playerMap.remove(path)
                            timer.cancel()
                            timer.purge()
                        }
                    }
                }, 0, 5)
            } else {
                // No fade: the player is stopped and removed at once, and its statusMap entry
                // stays Stopping.
                this.onStop(existing)
                this.playerMap.remove(path)
            }
        } else {
            returnValue = false
        }

        return returnValue
    }

    /**
     * True when a play arrived during this sound's fading stop (Cancel); the fade then gives up,
     * and the status becomes Cancelling.
     */
    private fun replayed(path: String): Boolean {
        if (statusMap[path] != Status.Cancel) return false
        // Consuming Cancel means only one tick reacts to a given replay. The status then stays
        // Cancelling until the next play or stop writes it.
        statusMap[path] = Status.Cancelling
        return true
    }

    /**
     * Fades a NewMediaPlayer by 0.01 every 5 ms, about 0.5 s from full volume, then stops,
     * releases and unmaps it. statusMap is not consulted, so nothing ends this fade early.
     */
    private fun stopSoundWithMediaPlayer(path: String, fading: Boolean): Boolean {
        var returnValue = false

        var mediaPlayer = mediaMap.get(path)
        if (mediaPlayer != null) {
            returnValue = true
            if (fading) {
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        tweakVolume(mediaPlayer, -0.01f)
                        if (mediaPlayer.getVolume() <= FLOAT_VOLUME_MIN) {
                            try {
                                // Exceptions from stop or release are swallowed so the map entry
                                // and the timer are still cleared.
                                mediaPlayer.stop()
                                mediaPlayer.release()
                            } catch (e: Exception) {

                            }
                            mediaMap.remove(path)
                            timer.cancel()
                            timer.purge()
                        }
                    }
                }, 0, 5)
            } else {
                // Stops the player, drops the entry, then releases it, so the map never holds a
                // released player.
                mediaPlayer.stop()
                mediaMap.remove(path)
                mediaPlayer.release()
            }
        } else {
            returnValue = false
        }
        return returnValue
    }

    /**
     * Same fade as the media player version: -0.01 every 5 ms down to the floor, then stop, unmap
     * and release. A queue player is faded and released here when a stop names the queue as Name.
     * A stop with a Queue extra only calls stop and keeps the player.
     */
    private fun stopSoundWithSoundPool(path: String, fading: Boolean): Boolean {
        var returnValue = false

        val soundPlayer = soundMap[path]
        if (soundPlayer != null) {
            returnValue = true
            if (fading) {
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {

                        tweakVolume(soundPlayer, -0.01f)

                        if (soundPlayer.getVolume() <= FLOAT_VOLUME_MIN) {
                            soundPlayer.stop()
                            soundMap.remove(path)
                            soundPlayer.release()
                            timer.cancel()
                            timer.purge()
                        }
                    }
                }, 0, 5)
            } else {
                soundPlayer.stop()
                soundMap.remove(path)
                soundPlayer.release()
            }
        } else {
            returnValue = false
        }
        return returnValue
    }

    /**
     * All three tweakVolume overloads add change and clamp the result into
     * FLOAT_VOLUME_MIN..FLOAT_VOLUME_MAX. A fade therefore lands exactly on the floor its stop
     * check looks for, and a positive change can never pass 1.0.
     */
    private fun tweakVolume(player: NewMediaPlayer, change: Float) {
        var newVolume = player.getVolume() + change
        if (newVolume < FLOAT_VOLUME_MIN) {
            newVolume = FLOAT_VOLUME_MIN
        } else if (newVolume > FLOAT_VOLUME_MAX) {
            newVolume = FLOAT_VOLUME_MAX
        }
        player.setVolume(newVolume)
    }

    private fun tweakVolume(player: SoundPoolPlayer, change: Float) {
        var newVolume = player.getVolume() + change
        if (newVolume < FLOAT_VOLUME_MIN) {
            newVolume = FLOAT_VOLUME_MIN
        } else if (newVolume > FLOAT_VOLUME_MAX) {
            newVolume = FLOAT_VOLUME_MAX
        }
        player.setVolume(newVolume)
    }

    private fun tweakVolume(player: Long, change: Float) {
        var newVolume = getVolume(player) + change
        if (newVolume < FLOAT_VOLUME_MIN) {
            newVolume = FLOAT_VOLUME_MIN
        } else if (newVolume > FLOAT_VOLUME_MAX) {
            newVolume = FLOAT_VOLUME_MAX
        }
        setVolume(player, newVolume)
    }

    /**
     * Shifts the reverb mix by change, clamped to 0..1, and writes it back with -1 for the other
     * three reverb arguments. In the reverb fade, -0.01 per tick from the 0.35 set at creation
     * reaches 0 after 35 ticks, before the volume reaches its floor.
     */
    fun tweakReverb(player: Long, change: Float) {
        var newReverb = getReverbMix(player) + change

        if (newReverb < REVERB_MIX_MIN) {
            newReverb = REVERB_MIX_MIN
        } else if (newReverb > REVERB_MIX_MAX) {
            newReverb = REVERB_MIX_MAX
        }

        setReverb(player, -1.0f, -1.0f, newReverb, -1.0f)
    }

    /**
     * Clamped with the reverb mix bounds, which are also 0..1. A pitch set above 1.0 by a config
     * request therefore drops to 1.0 on the first fade tick: 1.2 - 0.002 = 1.198 becomes 1.0.
     */
    fun tweakPitch(player: Long, change: Float) {
        var newPitch = getPitch(player) + change

        if (newPitch < REVERB_MIX_MIN) {
            newPitch = REVERB_MIX_MIN
        } else if (newPitch > REVERB_MIX_MAX) {
            newPitch = REVERB_MIX_MAX
        }

        setPitch(player, newPitch)
    }


    /**
     * Forwards the name and tag unchanged to Sounds.postNotification.
     */
    fun playerCallback(name: String, tag: Int) {
        Sounds.postNotification(name, tag)
    }

    private inner class Volume {
        internal var MIN = 0
        internal val MAX = 100
    }


    external fun stringFromJNI(): String

    external fun setGlobalParams(sampleRate: Int, bufferSize: Int)

    /**
     * Native constructors return a player handle, and the callers treat 0 as failure. AudioPlayer
     * gets an asset path; AudioPlayer2 gets the APK path with an offset and length.
     */
    external fun AudioPlayer(manager: AssetManager, apkPath: String, path: String, key: String, looping: Boolean): Long

    external fun AudioPlayer2(manager: AssetManager, apkPath: String, key: String, start: Long, length: Long): Long

    /**
     * Every per-player call takes a handle from playerMap.
     */
    external fun setVolume(player: Long, volume: Float)

    external fun setPitch(player: Long, pitch: Float)

    external fun getVolume(player: Long): Float

    external fun getPitch(player: Long): Float

    /**
     * Callers pass -1 for each argument they are not setting.
     */
    external fun setReverb(player: Long, wet: Float, dry: Float, mix: Float, roomsize: Float)

    external fun hasReverb(player: Long): Boolean

    external fun getReverbMix(player: Long): Float

    external fun setLooping(player: Long, looping: Boolean)

    external fun setEQ(player: Long, low: Float, mid: Float, high: Float)

    /**
     * onPlay replays an existing handle; every native stop path ends with onStop.
     */
    external fun onPlay(player: Long, volume: Float, reset: Boolean)

    external fun onClose(player: Long)

    external fun onStop(player: Long)

    /**
     * Sequencers are addressed by their sequencerName string, not by a handle; the Long that
     * sequencerInit returns is not kept.
     */
    external fun sequencerInit(manager: AssetManager, apkPath: String, sequencerName: String, pathArray: Array<String>): Long

    external fun sequencerSetVolume(sequencerName: String, volume: Double)

    external fun sequencerAdd(sequencerName: String, name: String, tag: Int, clear: Boolean, pitch: Double)

    external fun sequencerPlay(sequencerName: String)

    external fun sequencerStop(sequencerName: String)

    external fun sequencerNext(sequencerName: String)


    companion object {

        // These action strings must match the senders' Intent actions and the filter built in
        // onCreate.
        internal    val ACTION_PLAY = "play"
        internal    val ACTION_STOP = "stop"
        internal    val ACTION_STOP_ALL = "stop_all"
        internal    val ACTION_CONFIG = "config"
        internal    val ACTION_DONE = "done"

        internal val ACTION_INIT_QUEUE = "init_queue"

        internal val ACTION_SEQUENCER_INIT = "sequencer_init"

        internal val ACTION_SEQUENCER_ADD = "sequencer_add"

        internal val ACTION_SEQUENCER_PLAY = "sequencer_play"

        internal val ACTION_SEQUENCER_STOP = "sequencer_stop"

        internal val ACTION_SEQUENCER_NEXT = "sequencer_next"

        internal val ACTION_SEQUENCER_CONFIG = "sequencer_config"

        // Loads the native AudioPlayer library when the class is initialized.
        init {
            System.loadLibrary("AudioPlayer")
        }
    }


    /**
     * Called for each matching local broadcast. Name defaults to an empty string, and ID defaults
     * to -1, which counts as no ID. Play and stop choose a target in the order Queue, then ID,
     * then Name.
     */
    private val soundReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            val name = intent.getStringExtra("Name") ?: ""
            val id = intent.getIntExtra("ID", -1)

            if (action == ACTION_PLAY) {
                val queue = intent.getStringExtra("Queue")
                val queueIndex = intent.getIntExtra("Index", -1)

                val looping = intent.getBooleanExtra("Loop", false)
                val isLong = intent.getBooleanExtra("Long", false)
                // Only the named branch uses Volume, Instance and Reset. An ID play always passes
                // the default volume of 1.0.
                var volume = intent.getFloatExtra("Volume", FLOAT_VOLUME_MAX)
                val instance = intent.getIntExtra("Instance", 0)
                val reset = intent.getBooleanExtra("Reset", false)

                Timber.i("Request Play(Name: %s, Queue: %s, Loop: %s", name, queue, looping)

                if (queue != null) {
                    // A queue play with no Index extra is dropped.
                    if (queueIndex != -1) {
                        playSoundInQueue(queue, queueIndex, looping)
                    }
                } else if (id != -1) {
                    playSound(id, looping)
                } else {
                    playSound(name, looping, volume, isLong, instance, reset)
                }

            } else if (action == ACTION_STOP) {

                val queue = intent.getStringExtra("Queue")
                val isLong = intent.getBooleanExtra("Long", false)
                val instance = intent.getIntExtra("Instance", 0)
                val withPitch = intent.getBooleanExtra("Pitch", false)

                Timber.i("Request Stop(ID: %s, Name: %s, Queue: %s", id, name, queue)

                if (queue != null) {
                    // Stops a queue's SoundPoolPlayer without removing it, so later queue plays
                    // reuse it.
                    val player = soundMap[queue]
                    player?.stop()
                } else if (id != -1) {
                    stopSound(id)
                } else {
                    stopSound(name, isLong, instance, withPitch)
                }
            } else if (action == ACTION_STOP_ALL) {
                // Each key goes to the String stopSound with instance 0. An instance key such as
                // "horn.3" is used as it is, and an ID key such as "42" is faded like a name. The
                // ConcurrentHashMap iterator tolerates fade timers removing entries during this
                // loop.
                for ((key, _) in playerMap) {
                    stopSound(key)
                }
            } else if (action == ACTION_CONFIG) {
                // Name is used as the key exactly as sent, so an instance needs its full
                // "name.instance" key and an ID player its decimal ID. The same request applies to
                // whichever of the three maps holds that key.
                val existing = playerMap[name]
                if (existing != null) {
                    if (intent.hasExtra("Pitch")) {
                        val pitch = intent.getFloatExtra("Pitch", PITCH_MAX)
                        setPitch(existing, pitch)
                    }
                    if (intent.hasExtra("Volume")) {
                        val volume = intent.getFloatExtra("Volume", FLOAT_VOLUME_MAX)
                        setVolume(existing, volume)
                    }
                    if (intent.hasExtra("Looping")) {
                        val looping = intent.getBooleanExtra("Looping", false)
                        setLooping(existing, looping)
                    }
                    if (intent.hasExtra("Reverb.WetDryMix")) {
                        val mix = intent.getFloatExtra("Reverb.WetDryMix", -1f)
                        // A negative value is ignored. Mix and room size are sent in separate
                        // setReverb calls, each with -1 for the rest.
                        if (mix >= 0) {
                            setReverb(existing, -1f, -1f, mix, -1f)
                        }
                    }
                    if (intent.hasExtra("Reverb.RoomSize")) {
                        val roomSize = intent.getFloatExtra("Reverb.RoomSize", -1f)
                        if (roomSize >= 0) {
                            setReverb(existing, -1f, -1f, -1f, roomSize)
                        }
                    }
                    // EQ is applied only when EQ.Low is present; a missing Mid or High then
                    // defaults to 1.0.
                    if (intent.hasExtra("EQ.Low")) {
                        val low = intent.getFloatExtra("EQ.Low", FLOAT_VOLUME_MAX)
                        val mid = intent.getFloatExtra("EQ.Mid", FLOAT_VOLUME_MAX)
                        val high = intent.getFloatExtra("EQ.High", FLOAT_VOLUME_MAX)
                        setEQ(existing, low, mid, high)
                    }
                }

                val mediaPlayer = mediaMap[name]
                if (mediaPlayer != null) {
                    if (intent.hasExtra("Pitch")) {
                        val pitch = intent.getFloatExtra("Pitch", PITCH_MAX)
                        Timber.i("Request (Long) Pitch(Name: %s, Pitch: %s", name, pitch)

                        // Runs only on API 24 and above, since M is API 23, so older devices
                        // ignore Pitch for this player. The value is used as the playback speed.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            val params = PlaybackParams()
                            params.setSpeed(pitch)
                            mediaPlayer.playbackParams = params
                        }
                    }
                }

                val player = soundMap[name]
                if (player != null) {
                    if (intent.hasExtra("Pitch")) {
                        val pitch = intent.getFloatExtra("Pitch", PITCH_MAX)
                        Timber.i("Request Pitch(Name: %s, Pitch: %s", name, pitch)
                        player.setPitch(pitch)
                    }
                    if (intent.hasExtra("Volume")) {
                        val volume = intent.getFloatExtra("Volume", FLOAT_VOLUME_MAX)
                        Timber.i("Request Volume(Name: %s, Volume: %s", name, volume)
                        player.setVolume(volume)
                    }
                }

            } else if (action == ACTION_INIT_QUEUE) {
                val queue = intent.getStringExtra("Queue") ?: ""
                val paths = intent.getStringArrayExtra("Paths") ?: arrayOf<String>()

                // A queue is created only once: a later init with the same Queue keeps the
                // existing player and ignores the new Paths.
                var player = soundMap[queue]
                if (player == null) {
                    player = SoundPoolPlayer.create(applicationContext, paths)
                    soundMap[queue] = player
                }

                Timber.i("Request Init(Name: %s, Queue: %s", name, queue)

            } else if (action == ACTION_SEQUENCER_INIT) {
                val sequencerId = intent.getStringExtra("Name") ?: ""

                // Paths is read here as a string ArrayList, while INIT_QUEUE reads a string array,
                // so senders must put the matching type. A missing or mistyped extra reads as null
                // and skips the init.
                val sequencePaths = intent.getStringArrayListExtra("Paths")
                if (sequencePaths != null) {
                    val pathArray = sequencePaths.toTypedArray<String>()
                    sequencerInit(assets, packageResourcePath, sequencerId, pathArray)
                }
            } else if (action == ACTION_SEQUENCER_ADD) {
                val sequencerId = intent.getStringExtra("Name") ?: ""
                val sequencePath = intent.getStringExtra("Path") ?: ""
                val sequenceTag = intent.getIntExtra("Tag", 0)
                val sequenceClearQueue = intent.getBooleanExtra("Clear", false)
                // Pitch is read as a Double, so a Float extra here reads as the default 1.0. The
                // same holds for Volume in SEQUENCER_CONFIG, while player config reads Volume as a
                // Float.
                val sequencePitch = intent.getDoubleExtra("Pitch", 1.0)

                // Add runs even when Name or Path is missing; play, stop, next and config need a
                // Name.
                sequencerAdd(sequencerId, sequencePath, sequenceTag, sequenceClearQueue, sequencePitch)
            } else if (action == ACTION_SEQUENCER_PLAY) {
                val sequencerId = intent.getStringExtra("Name")
                if (sequencerId != null) {
                    sequencerPlay(sequencerId)
                }
            } else if (action == ACTION_SEQUENCER_STOP) {
                val sequencerId = intent.getStringExtra("Name")
                if (sequencerId != null) {
                    sequencerStop(sequencerId)
                }
            } else if (action == ACTION_SEQUENCER_NEXT) {
                val sequencerId = intent.getStringExtra("Name")
                if (sequencerId != null) {
                    sequencerNext(sequencerId)
                }
            } else if (action == ACTION_SEQUENCER_CONFIG) {
                val sequencerId = intent.getStringExtra("Name")
                if (sequencerId != null) {
                    if (intent.hasExtra("Volume")) {
                        val volume = intent.getDoubleExtra("Volume", 1.0)
                        sequencerSetVolume(sequencerId, volume)
                    }
                }
            }
        } //onReceive
    } // soundReceiver
}
