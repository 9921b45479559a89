/*
 * Checks, under Robolectric, that sound requests made through Sounds reach the running
 * SoundService and change its players. It covers volume on play, the fade on stop, replaying
 * during a fade, stopping many players at once, and the sequencer's end-of-clip broadcasts with
 * their tags. Each test gets the service through service(). It then pumps the host looper with
 * AppHost.idle or AppHost.run while polling a condition. Timing checks compare against clip
 * lengths read from the WAV asset's own header.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelbenex.traincontroller.host.AppHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sounds' broadcasts reach SoundService (started by MainActivity) and drive the native AudioPlayer. */
@RunWith(RobolectricTestRunner::class)
class SoundServiceTest {

    /**
     * Launching comes first, since the service is looked up in AppHost.services afterwards; the
     * cast fails the test if something else is stored under that key.
     */
    private fun service(): SoundService {
        AppHost.launch()
        return AppHost.services[SoundService::class.java] as SoundService
    }

    /**
     * Polls cond and runs the host for 20 ms between checks so broadcasts and fades can progress;
     * a condition already true returns at once.
     */
    private fun until(what: String, ms: Long = 3000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            // check throws IllegalStateException with the message once the wall-clock deadline has
            // passed.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            AppHost.run(20)
        }
    }

    /**
     * Returns duration as data-chunk size divided by the byte rate held at header offset 28, e.g.
     * 88200 data bytes at 44100 bytes per second gives 2.0 s.
     */
    private fun wavSeconds(path: String): Double {
        val bytes = AppHost.app.assets.open(path).use { it.readBytes() }
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // ISO_8859_1 maps each byte to one char, so the index of the "data" marker is also its
        // byte offset, and the size sits in the 4 bytes after it.
        return wav.getInt(String(bytes, Charsets.ISO_8859_1).indexOf("data") + 4).toDouble() / wav.getInt(28)
    }

    /** When the first ACTION_DONE with this tag (and clip name, if given) arrived; 0 until then. */
    private fun firstEnd(tag: Int, clip: String? = null): () -> Long {
        // Written by the receiver on the main looper and read through the returned lambda, so
        // callers see it change while they poll.
        var done: Long = 0
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The done == 0L check keeps the first match and ignores later ones; a missing Tag
                // extra reads as 0.
                if ((clip == null || intent.getStringExtra("Name") == clip) && intent.getIntExtra("Tag", 0) == tag && done == 0L) done = System.nanoTime()
            }
        }, IntentFilter(SoundService.ACTION_DONE))
        return { done }
    }

    @Test
    fun playSetsVolumeAndFadingStopEndsAtFloor() {
        val sounds = service()
        val path = "sounds/sfx_light.wav"
        Sounds.playSound(path, volume = 0.4f)
        AppHost.idle()
        // The player object is kept because the fade removes its key from playerMap, yet its
        // volume can still be read afterwards.
        val player = sounds.playerMap[path]!!
        assertEquals(0.4f, sounds.getVolume(player), 0.0001f)
        Sounds.stopSound(path)
        until("fade ended") { !sounds.playerMap.containsKey(path) }
        assertEquals(sounds.FLOAT_VOLUME_MIN, sounds.getVolume(player), 0.0001f)
    }

    @Test
    fun sequencerReportsClipEndWithItsTag() {
        service()
        val clip = "sounds/diesel/PM_01_1.wav"
        val done = firstEnd(7, clip)
        Sounds.sequencerStop(Sounds.Scheme.Diesel)
        Sounds.sequencerAdd(Sounds.Scheme.Diesel, clip, tag = 7)
        Sounds.sequencerPlay(Sounds.Scheme.Diesel)
        // Start is taken before idle, so the time spent dispatching the request counts toward the
        // measured length.
        val start = System.nanoTime()
        AppHost.idle()
        until("clip end") { done() != 0L }
        val seconds = (done() - start) / 1e9
        // The window runs from 50 ms early to 400 ms late, e.g. a 3.0 s clip must end between 2.95
        // and 3.4 s.
        assertTrue("ended after $seconds s", seconds in wavSeconds(clip) - 0.05..wavSeconds(clip) + 0.4)
    }

    @Test
    fun sequencerNextEndsTheCurrentClipAtOnce() {
        service()
        val clip = "sounds/diesel/PM_01_1.wav"
        // No clip filter is needed here because both entries use the same clip and only the tag
        // tells them apart.
        val done = firstEnd(8)
        Sounds.sequencerStop(Sounds.Scheme.Diesel)
        Sounds.sequencerAdd(Sounds.Scheme.Diesel, clip, tag = 8)
        Sounds.sequencerAdd(Sounds.Scheme.Diesel, clip, tag = 9)
        Sounds.sequencerPlay(Sounds.Scheme.Diesel)
        Sounds.sequencerNext(Sounds.Scheme.Diesel)
        val start = System.nanoTime()
        AppHost.idle()
        until("clip end") { done() != 0L }
        val seconds = (done() - start) / 1e9
        // Ending under half the clip length, e.g. under 1.5 s for a 3.0 s clip, shows that
        // sequencerNext cut the first clip short.
        assertTrue("ended after $seconds s", seconds < wavSeconds(clip) / 2)
    }

    @Test
    fun replayDuringAFadingStopKeepsThePlayer() {
        val sounds = service()
        val plain = "sounds/sfx_light.wav"
        val reverb = Sounds.get(Sounds.Scheme.Steam, "Whistle Long 2")!!
        Sounds.playSound(plain, looping = true)
        // An instance number makes the playerMap key "path.instance", while the plain sound played
        // without one is keyed by its bare path.
        Sounds.playSound(reverb, looping = true, instance = 2)
        AppHost.idle()
        assertTrue(sounds.hasReverb(sounds.playerMap["$reverb.2"]!!))
        Sounds.stopSound(plain)
        Sounds.stopSound(reverb, instance = 2)
        // Both replays come straight after the stops, while the fades are still running.
        Sounds.playSound(plain, looping = true, volume = 0.8f)
        Sounds.playSound(reverb, looping = true, instance = 2)
        AppHost.idle()
        // One second lets any fade still running finish, so the asserts see the players that are
        // left.
        AppHost.run(1000)
        assertEquals(0.8f, sounds.getVolume(sounds.playerMap[plain]!!), 0.05f)
        assertTrue(sounds.playerMap.containsKey("$reverb.2"))
    }

    @Test
    fun stopAllStopsEveryPlayerWhileFadesEnd() {
        val sounds = service()
        val path = "sounds/sfx_light.wav"
        for (instance in 1..40) Sounds.playSound(path, looping = true, instance = instance, volume = 0.005f)
        AppHost.idle()
        assertEquals(40, sounds.playerMap.keys.count { it.startsWith("$path.") })
        Sounds.stopAllSounds()
        AppHost.idle()
        // The prefix has no dot here, so a bare-path key left by another play would also keep the
        // wait going.
        until("all stopped") { sounds.playerMap.keys.none { it.startsWith(path) } }
    }
}
