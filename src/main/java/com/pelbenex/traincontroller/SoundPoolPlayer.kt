/*
 * Plays one sample from a resource ID or an asset file descriptor, or a queue of asset samples, on
 * a SoundPool, and times completion itself. A temporary MediaPlayer measures each sample's length
 * before loading. Every start posts a Handler callback after the remaining time; that callback
 * notifies the listener and starts the next queued item. pause adds the elapsed time to a running
 * total so that a resume waits only for the rest. The companion create functions set the context
 * and source fields, and the paths variant loads every asset and starts the queue only after all
 * loads finish.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import java.io.IOException
import java.util.ArrayDeque
import java.util.Deque
import timber.log.Timber

/**
 * Single-sample players use soundId, streamId and duration. Queued players use IDs, durations and
 * soundQueue, and only the paths factory creates that queue, so addToQueue needs that factory.
 */
class SoundPoolPlayer(maxStreams: Int, streamType: Int, srcQuality: Int) : SoundPool(maxStreams, streamType, srcQuality) {
    internal var soundId: Int = 0
    internal var streamId: Int = 0
    internal var resId: Int = 0
    internal var context: Context? = null
    internal var loaded: Boolean = false
    /**
     * startTime marks the latest play or resume, and timeSinceStart adds up the milliseconds
     * played across pauses. Only stop resets timeSinceStart, and its value decides whether playIt
     * and playID start a new stream or resume the old one.
     */
    internal var startTime: Long = 0
    internal var endTime: Long = 0
    internal var timeSinceStart: Long = 0
    internal var isPlaying: Boolean = false
    internal var duration: Long = 0
    internal var handler: Handler? = null
    internal var afd: AssetFileDescriptor? = null
    internal var paths: Array<String>? = null
    /**
     * Indexed by the sample ID that load returned, not by position in paths; playID looks up its
     * delay by that same ID.
     */
    internal var durations: LongArray? = null
    internal var IDs: IntArray? = null
    private var tempPlayer: MediaPlayer? = null
    internal var currentItem: SoundItem? = null
    internal var listener: MediaPlayer.OnCompletionListener? = null
    private var soundQueue: Deque<SoundItem>? = null
    var looping: Boolean = false
    internal var mVolume = 1.0f
    private var playRate = 1.0f

    /**
     * id is a SoundPool sample ID, and looping picks the loop argument of -1 or 0 when the item
     * plays.
     */
    inner class SoundItem internal constructor(var id: Int, var looping: Boolean)

    // fires when the current sound has finished playing
    internal var runnable: Runnable = Runnable {
        if (isPlaying) {
            isPlaying = false
            Timber.d("ending..")

            listener?.onCompletion(null)

            playNext()
        }
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        this.listener = listener
    }

    // this pauses the current sound
    fun pause() {
        // Only a playing sound is paused, so a second pause adds no time.
        if (streamId > 0 && isPlaying) {
            // Example: a sound started at 1000 ms and paused at 1400 ms adds 400 to
            // timeSinceStart, so on resume a 1000 ms sound completes after 600 ms.
            endTime = System.currentTimeMillis()
            timeSinceStart += endTime - startTime
            super.pause(streamId)
            // Cancelling the pending completion keeps it from firing while the sound is paused.
            handler?.removeCallbacks(runnable)
            isPlaying = false
        }
    }

    // this stops the current sound
    fun stop() {
        if (streamId > 0) {
            // Clearing the total makes the next play start a fresh stream instead of resuming.
            timeSinceStart = 0
            super.stop(streamId)
            handler?.removeCallbacks(runnable)
            isPlaying = false
        }

        // afd is closed on every stop, while its sample stays loaded in the pool; context is
        // cleared only when the close succeeds.
        if (afd != null) {
            try {
                afd!!.close()
                context = null
            } catch (e: Exception) {
                Timber.i("AFD close exception %s", e.toString())
            }

        }
    }

    /**
     * The first call loads the sample and plays it from the load-complete callback, and later
     * calls start or resume the loaded sample directly.
     */
    fun play() {
        if (!loaded)
            loadAndPlay()
        else
            playIt()
    }

    fun getVolume(): Float {
        return mVolume
    }

    fun setVolume(v: Float) {
        mVolume = v

        // streamId stays 0 until the first play, so a volume set earlier is only stored, and the
        // next play uses it.
        if (streamId != 0)
            super.setVolume(streamId, v, v)
    }

    private fun loadAndPlay() {
        // afd takes precedence over resId, and with neither set soundId stays 0. The duration is
        // measured before the sample is loaded.
        if (afd != null) {
            duration = getSoundDuration(afd!!)
            soundId = super.load(afd, 1)
        } else if (resId > 0) {
            duration = getSoundDuration(resId)
            soundId = super.load(context, resId, 1)
        }
        // Playback starts only from this callback, which sets loaded whatever status the load
        // reports.
        setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { _, _, status ->
            Timber.i("onLoadComplete: %s", status)

            loaded = true

            playIt()
        })
    }

    private fun playIt() {
        Timber.d("playIt")
        if (loaded && !isPlaying) {
            // A total of 0 means nothing has played since the last stop, so a new stream starts
            // with loop -1 (endless) or 0 (once); otherwise the paused stream resumes.
            if (timeSinceStart == 0L) {
                streamId = super.play(soundId, mVolume, mVolume, 1, if (looping) -1 else 0, 1.0f)
            } else {
                super.resume(streamId)
            }
            startTime = System.currentTimeMillis()
            handler = Handler()
            // NOTE: need to subtract already played time when resuming..
            handler!!.postDelayed(runnable, duration - timeSinceStart)

            isPlaying = true

            // The rate is applied again on every start because setPitch reaches only a stream that
            // already exists.
            super.setRate(streamId, playRate)
        }
    }

    fun isPlaying(): Boolean {
        // if we're looping then we are ALWAYS true
        if (looping)
            return true

        return this.isPlaying
    }

    fun addToQueue(newID: Int, looping: Boolean) {
        var gap = newID != soundQueue!!.peekLast()?.id
        // gap is true unless newID equals the last queued ID, so repeating the tail adds nothing.
        // With an empty queue direction compares against 0. Example: tail 3 and newID 6 queue 4
        // and 5 in the loop below and then 6, while tail 6 and newID 3 queue 5, 4 and then 3.
        val direction = if (newID < soundQueue!!.peekLast()?.id ?: 0) -1 else 1

        // if we're between IDs then we need to add in the ones in between
        val lastItem = soundQueue!!.peekLast()
        if (lastItem != null) {
            var i = lastItem.id + direction
            while (if (direction > 0) i < newID else i > newID) {
                val item = SoundItem(i, looping)
                soundQueue!!.addLast(item)
                i += direction
            }
        }

        // if the queue is empty AND the current item is the same as the new one there is nothing to add
        if (soundQueue!!.size == 0 && currentItem?.id == newID) {
            gap = false
        }

        // if we have ID range skipping then add this new ID to the end
        if (gap) {
            soundQueue!!.addLast(SoundItem(newID, looping))
        }

        // and finally make sure we're playing the next item in the queue if appropriate
        playNext()
    }

    private fun playNext() {
        // Items wait in the queue until the samples have loaded.
        if (loaded && !isPlaying && soundQueue != null && soundQueue!!.size > 0) {
            // For an existing stream, stop ends it and clears timeSinceStart, so playID starts the
            // item fresh.
            currentItem = soundQueue!!.removeFirst()
            this.stop()
            this.playID(currentItem!!.id, currentItem!!.looping)
        }
    }

    private fun playID(id: Int, looping: Boolean) {
        Timber.i("playID(id: $id, looping: $looping")

        if (loaded && !isPlaying) {
            if (timeSinceStart == 0L) {
                // Unlike playIt, the sample comes from the queued item and the completion delay
                // comes from durations.
                streamId = super.play(id, mVolume, mVolume, 1, if (looping) -1 else 0, 1.0f)
            } else {
                super.resume(streamId)
            }
            startTime = System.currentTimeMillis()
            handler = Handler()
            // note: need to subtract already played time when resuming..
            handler!!.postDelayed(runnable, durations!![id] - timeSinceStart)

            isPlaying = true
        }
    }

    private fun getSoundDuration(rid: Int): Long {
        // A throwaway MediaPlayer reads the resource length in milliseconds and is released at
        // once.
        val player = MediaPlayer.create(context, rid)
        val duration = player.duration

        player.release()

        return duration.toLong()
    }

    private fun getSoundDuration(afd: AssetFileDescriptor): Long {
        // held in an array so the OnPrepared listener can write to it
        val duration = longArrayOf(0)

        // The finally block always clears tempPlayer, so each call configures a new player here.
        if (tempPlayer == null) {
            // create a player directly
            tempPlayer = MediaPlayer()

            tempPlayer!!.reset()
            tempPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            tempPlayer!!.setOnErrorListener { _, _, _ ->
                Timber.i("onError")
                false
            }
            tempPlayer!!.setOnPreparedListener { mp ->
                Timber.i("onPrepared")
                duration[0] = mp.duration.toLong()
            }
        }

        try {
            tempPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            tempPlayer!!.prepare()
            // prepare runs synchronously, so the duration is read directly; the prepared listener
            // writes the same value.
            duration[0] = tempPlayer!!.duration.toLong()
        } catch (e: Exception) {
            Timber.i(e, "MediaPlayer Exception")
        } finally {
            // Released after every attempt, including failed ones; the next call makes a new
            // player. On an exception the duration stays 0.
            tempPlayer!!.release()
            tempPlayer = null
        }

        Timber.i("getSoundDuration returning %s", duration[0])

        return duration[0]
    }

    fun setPitch(pitch: Float) {
        // The pitch is stored for later starts and applied at once if a stream exists.
        playRate = pitch
        if (streamId != 0)
            setRate(streamId, pitch)
    }

    private fun loadAll() {
        // Each path is opened from the assets, loaded into the pool and timed, and its descriptor
        // is then closed.
        IDs = IntArray(paths!!.size)
        durations = LongArray(paths!!.size + 1)

        for (index in paths!!.indices) {
            val path = paths!![index]

            try {
                val afd = context!!.assets.openFd(path)
                if (afd != null) {
                    Timber.i("SPP from AFD: index: $index, start: ${afd.startOffset}, length: ${afd.length}")
                    IDs!![index] = super.load(afd, 1)
                    // Example: if the first load returns ID 1, its length goes to durations[1].
                    durations!![IDs!![index]] = getSoundDuration(afd)
                    afd.close()
                }
            } catch (e: IOException) {
                Timber.e(e, "IOException")
            } finally {
                Timber.i("finally")
            }

        }
        Timber.i("durations: %s", durations!!)

        // load() returns before the sample is ready: the queue starts once every load completes.
        var pending = IDs!!.count { it != 0 }
        // Paths whose open threw keep ID 0 and are not counted. Example: with three paths and one
        // missing, pending starts at 2, and the second callback sets loaded and starts the queue.
        setOnLoadCompleteListener { _, _, _ ->
            if (--pending == 0) {
                loaded = true
                playNext()
            }
        }
    }

    companion object {
        fun create(context: Context, rid: Int): SoundPoolPlayer {
            // A single stream is enough here, and loading waits until the first play.
            val snd = SoundPoolPlayer(1, AudioManager.STREAM_MUSIC, 0)
            snd.context = context
            snd.resId = rid

            return snd
        }

        fun create(context: Context, afd: AssetFileDescriptor): SoundPoolPlayer {
            Timber.i("SPP from AFD: start: ${afd.startOffset}, length: ${afd.length}")

            val snd = SoundPoolPlayer(1, AudioManager.STREAM_MUSIC, 0)
            snd.context = context
            snd.resId = 0
            // The player keeps this descriptor and closes it in stop.
            snd.afd = afd

            return snd
        }

        fun create(context: Context, paths: Array<String>): SoundPoolPlayer {
            // One stream per path lets the pool hold as many streams as there are samples.
            val snd = SoundPoolPlayer(paths.size, AudioManager.STREAM_MUSIC, 0)
            snd.context = context
            snd.paths = paths
            // The queue exists before loadAll, so the load-complete callback and addToQueue both
            // find it.
            snd.soundQueue = ArrayDeque<SoundItem>()

            snd.loadAll()

            return snd
        }
    }
}
