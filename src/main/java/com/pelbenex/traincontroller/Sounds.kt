/*
 * Catalogues the train sound assets and forwards every play, stop, config and sequencer request to
 * SoundService as local broadcasts. DieselKeys and SteamKeys produce numbered sound names such as
 * "Horn 2", which getScheme caches per scheme. get resolves each name by reflection to an asset
 * path held in the Diesel or Steam companion. Nothing here plays audio; each request becomes an
 * Intent identified by a SoundService action and string extras. The context field must be set
 * before the first broadcast.
 */
package com.pelbenex.traincontroller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.Serializable

/**
 * The lint suppression is needed because this singleton keeps a Context in a static field for the
 * whole process.
 */
@SuppressLint("StaticFieldLeak")
object Sounds {
    /**
     * Every broadcasting method passes this to LocalBroadcastManager.getInstance, so reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    /**
     * Only hasReverb reads this; setting it false makes hasReverb return false for every path.
     */
    internal var reverbEnabled = true

    /**
     * Builds one entry per key, in DieselKeys.asList order, holding countOf(key) names; for
     * example "Brake Squeal" has count 4 and maps to "Brake Squeal 1" through "Brake Squeal 4".
     */
    private fun initDieselMap() {
        dieselMap = linkedMapOf()

        DieselKeys.asList().forEach {
            val values = ArrayList<String>()
            // The range starts at 0 and the name uses index + 1, so numbering begins at 1. A count
            // of 1 gives only "<key> 1".
            for (index in 0..(DieselKeys.countOf(it) - 1)) {
                val value = String.format("%s %d", it, index + 1)
                values.add(value)
            }
            dieselMap!![it] = values
        }
    }
    /**
     * Stays null until the first getScheme call and is then kept for the life of the process.
     */
    private var dieselMap: LinkedHashMap<String, ArrayList<String>>? = null

    /**
     * Same construction as initDieselMap but from SteamKeys; for example "Dynamo" has count 2 and
     * yields "Dynamo 1" and "Dynamo 2".
     */
    private fun initSteamMap() {
        steamMap = linkedMapOf()

        SteamKeys.asList().forEach {
            val values = ArrayList<String>()
            for (index in 0..(SteamKeys.countOf(it) - 1)) {
                val value = String.format("%s %d", it, index + 1)
                values.add(value)
            }
            steamMap!![it] = values
        }
    }
    private var steamMap: LinkedHashMap<String, ArrayList<String>>? = null

    /**
     * Both maps are built on the first call, whichever scheme is asked for. Later calls skip the
     * build because of the null checks.
     */
    private fun initMaps() {
        if (dieselMap == null)
            initDieselMap()
        if (steamMap == null)
            initSteamMap()
    }

    /**
     * Returns the cached map instance itself, so a caller that edits it changes what every later
     * caller sees. keysForScheme and valuesForScheme return copies instead.
     */
    fun getScheme(scheme: Scheme): LinkedHashMap<String, ArrayList<String>> {
        initMaps()
        return if (scheme == Scheme.Diesel)
            dieselMap!!
        else
            steamMap!!
    }

    /**
     * scheme is a scheme's name, "Diesel" or "Steam"; any other name gives the diesel keys.
     */
    fun keysForScheme(scheme: String): ArrayList<String> {
        // The ArrayList constructor copies the key set, keeping the insertion order of asList.
        return ArrayList(getScheme(Scheme.fromString(scheme) ?: Scheme.Diesel).keys)
    }

    /**
     * The sound names for one key of the scheme, e.g. "Bell 1" to "Bell 3"; empty for an unknown
     * key.
     */
    fun valuesForScheme(scheme: String, key: String): ArrayList<String> {
        return ArrayList(getScheme(Scheme.fromString(scheme) ?: Scheme.Diesel)[key] ?: emptyList<String>())
    }

    /**
     * Strips spaces from the display name, so "Brake Squeal 2" becomes "BrakeSqueal2", then reads
     * that static field from Diesel or Steam. Any scheme other than Diesel uses Steam. A missing
     * field or other failure is logged and gives null.
     */
    fun get(scheme: Scheme, which: String): String? {
        var path: String? = null
        try {
            // The sound name without spaces is the name of a static field of the theme class
            val sound = which.replace(" ", "")
            val themeClass = if (scheme == Scheme.Diesel)
                Diesel::class.java
            else
                Steam::class.java
            // Properties in a companion object are stored as private static fields of the
            // enclosing class, so the lookup runs on Diesel or Steam itself.
            val field = themeClass.getDeclaredField(sound)
            // Needed because those static fields are private even when the property is internal.
            field.isAccessible = true
            // The null receiver works because the field is static. A field whose value is null,
            // such as Diesel.AmbientLoop, makes this cast throw, and the catch then returns null.
            path = field.get(null) as String
        } catch (ex: Exception) {
            Log.i("Sounds", "Exception: $ex")
        }
        return path
    }

    /**
     * True only for the second long horn or long whistle asset, and only while reverbEnabled is
     * set.
     */
    fun hasReverb(path: String): Boolean {
        return reverbEnabled &&
                ((path == Diesel.HornLong2) ||
                (path == Steam.WhistleLong2))
    }

    /**
     * Registers the complete set of sample paths with the scheme's sequencer in one broadcast,
     * under the scheme name as "Name". A later sequencerAdd is expected to use paths from this
     * list.
     */
    fun sequencerInit(scheme: Scheme) {
        if (scheme == Scheme.Steam) {
            val instruments = ArrayList<String>()
            // 28 crank positions times 4 fuel levels gives 112 paths, ordered by crank and then by
            // fuel.
            for (crank in 1..28) {
                for (fuel in 1..4) {
                    // The %02d pads the crank to two digits; crank 3 with fuel 2 gives
                    // "sounds/steam/Chuff_03_2.wav".
                    val name = String.format("sounds/steam/Chuff_%02d_%d.wav", crank, fuel)
                    instruments.add(name)
                }
            }
            val intent = Intent(SoundService.ACTION_SEQUENCER_INIT)
            intent.putExtra("Name", scheme.toString())
            intent.putStringArrayListExtra("Paths", instruments)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        else if (scheme == Scheme.Diesel) {
            val instruments = ArrayList<String>()
            // For each notch this adds the steady sample, then the step up, then the step down.
            // Notch 2 adds PM_01_2, PM_01_2-3 and PM_01_2-1, and the whole loop yields 8 + 7 + 7 =
            // 22 paths.
            for (notch in 1..8) {
                var name = String.format("sounds/diesel/PM_01_%d.wav", notch)
                instruments.add(name)
                // Notch 8 has no step up, since no notch 9 exists.
                if (notch < 8) {
                    name = String.format("sounds/diesel/PM_01_%d-%d.wav", notch, notch + 1)
                    instruments.add(name)
                }
                // Notch 1 has no step down, since no notch 0 exists.
                if (notch > 1) {
                    name = String.format("sounds/diesel/PM_01_%d-%d.wav", notch, notch - 1)
                    instruments.add(name)
                }
            }
            val intent = Intent(SoundService.ACTION_SEQUENCER_INIT)
            intent.putExtra("Name", scheme.toString())
            intent.putStringArrayListExtra("Paths", instruments)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Queues one path on the named sequencer. The defaults send tag 0, no clear and pitch 1.0.
     */
    fun sequencerAdd(scheme: Scheme, path: String, tag: Int = 0, clear: Boolean = false, pitch: Double = 1.0) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_ADD)
        intent.putExtra("Name", scheme.toString())
        intent.putExtra("Path", path)
        intent.putExtra("Tag", tag)
        intent.putExtra("Clear", clear)
        intent.putExtra("Pitch", pitch)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Each sequencer control message carries only the scheme name; SoundService acts on the
     * sequencer registered under that name.
     */
    fun sequencerPlay(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_PLAY)
        intent.putExtra("Name", scheme.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sequencerStop(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_STOP)
        intent.putExtra("Name", scheme.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sequencerNext(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_NEXT)
        intent.putExtra("Name", scheme.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The sequencer volume goes out as a Double under ACTION_SEQUENCER_CONFIG, not under the
     * per-sound ACTION_CONFIG.
     */
    fun sequencerSetVolume(scheme: Scheme, volume: Double) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_CONFIG)
        intent.putExtra("Name", scheme.toString())
        intent.putExtra("Volume", volume)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Queues a fixed run on the sequencer, one broadcast per path, and does not start playback.
     */
    fun sequencerTest(scheme: Scheme) {
        if (scheme == Scheme.Diesel) {
            var path = String.format("sounds/diesel/PM_01_%d.wav", 1)
            sequencerAdd(scheme, path)
            // Climbs from notch 1 to 8 through the seven step-up samples. The run then plays notch
            // 8 and returns straight to PM_01_1, ten paths in all.
            for (notch in 1..7) {
                path = String.format("sounds/diesel/PM_01_%d-%d.wav", notch, notch + 1)
                sequencerAdd(scheme, path)
            }
            path = String.format("sounds/diesel/PM_01_%d.wav", 8)
            sequencerAdd(scheme, path)
            path = String.format("sounds/diesel/PM_01_%d.wav", 1)
            sequencerAdd(scheme, path)
        }
        else if (scheme == Scheme.Steam) {
            // Queues all 112 chuff samples in the same order that sequencerInit registers them.
            for (crank in 1..28) {
                for (fuel in 1..4) {
                    val path = String.format("sounds/steam/Chuff_%02d_%d.wav", crank, fuel)
                    sequencerAdd(scheme, path)
                }
            }
        }
    }

    /**
     * JvmOverloads generates Java overloads for the trailing defaulted parameters, so Java callers
     * can omit them.
     */
    @JvmOverloads
    fun playSound(path: String?,
                  looping: Boolean = false,
                  isLong: Boolean = false,
                  instance: Int = 0,
                  volume: Float = 1f,
                  reset: Boolean = false) {
        // A null path sends nothing, which lets callers pass the nullable result of get directly.
        path?.let {
            val intent = Intent(SoundService.ACTION_PLAY)
            intent.putExtra("Name", it)
            intent.putExtra("Loop", looping)
            intent.putExtra("Long", isLong)
            intent.putExtra("Instance", instance)
            intent.putExtra("Volume", volume)
            intent.putExtra("Reset", reset)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Identifies the sound by "ID" rather than "Name" and sends no instance, volume or reset
     * extras.
     */
    fun playSound(id: Int, looping: Boolean, isLong: Boolean) {
        val intent = Intent(SoundService.ACTION_PLAY)
        intent.putExtra("ID", id)
        intent.putExtra("Loop", looping)
        intent.putExtra("Long", isLong)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The path and instance pick which playing sound to stop. withPitch travels as the boolean
     * "Pitch" extra.
     */
    fun stopSound(path: String?,
                  isLong: Boolean = false,
                  instance: Int = 0,
                  withPitch: Boolean = false) {
        path?.let {
            val intent = Intent(SoundService.ACTION_STOP)
            intent.putExtra("Name", it)
            intent.putExtra("Long", isLong)
            intent.putExtra("Instance", instance)
            intent.putExtra("Pitch", withPitch)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * ID-based counterpart of the path overload, sending only the ID and isLong.
     */
    fun stopSound(id: Int, isLong: Boolean) {
        val intent = Intent(SoundService.ACTION_STOP)
        intent.putExtra("ID", id)
        intent.putExtra("Long", isLong)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The only message sent without any extra.
     */
    fun stopAllSounds() {
        val intent = Intent(SoundService.ACTION_STOP_ALL)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Each setter below sends its own ACTION_CONFIG broadcast carrying exactly one setting besides
     * "Name", so setting two values takes two broadcasts.
     */
    fun setLooping(path: String?, looping: Boolean) {
        path?.let {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", it)
            intent.putExtra("Looping", looping)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun setPitch(path: String?, pitch: Float) {
        path?.let {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", it)
            intent.putExtra("Pitch", pitch)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * The mix is sent under the key "Reverb.WetDryMix", unlike the single-word keys of the other
     * setters.
     */
    fun setReverb(path: String?, wetdrymix: Float) {
        path?.let {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", it)
            intent.putExtra("Reverb.WetDryMix", wetdrymix)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun setVolume(path: String?, volume: Float) {
        path?.let {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", it)
            intent.putExtra("Volume", volume)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Names a queue instead of a sound, under the same ACTION_PLAY action as playSound; a null
     * queue sends nothing.
     */
    fun playQueue(queue: String?, index: Int?, looping: Boolean) {
        queue?.let {
            val intent = Intent(SoundService.ACTION_PLAY)
            intent.putExtra("Queue", it)
            // Kotlin has no putExtra overload for Int?, so the cast selects the Serializable one
            // and lets a null index be sent.
            intent.putExtra("Index", index as Serializable?)
            intent.putExtra("Loop", looping)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Reuses ACTION_STOP with a "Queue" extra in place of "Name".
     */
    fun stopQueue(name: String?) {
        name?.let {
            val intent = Intent(SoundService.ACTION_STOP)
            intent.putExtra("Queue", it)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Sends ACTION_DONE with the name and tag; a null name sends nothing.
     */
    fun postNotification(name: String?, tag: Int = 0) {
        name?.let {
            val intent = Intent(SoundService.ACTION_DONE)
            intent.putExtra("Name", it)
            intent.putExtra("Tag", tag)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * The enum names double as the "Name" extra in sequencer broadcasts through scheme.toString().
     */
    enum class Scheme {
        Diesel,
        Steam;

        companion object {
            /**
             * Returns the same text as the enum's own name, and fromString reverses it.
             */
            fun toString(scheme: Scheme) =
                when (scheme) {
                    Scheme.Diesel -> "Diesel"
                    Scheme.Steam -> "Steam"
                }

            /**
             * Numeric string form: fromValue reverses toValue, and any string other than "0" or
             * "1" gives null.
             */
            fun fromValue(scheme: String): Scheme? {
                return when (scheme) {
                    "0" -> Diesel
                    "1" -> Steam
                    else -> null
                }
            }

            fun toValue(scheme: Scheme) =
                when (scheme) {
                    Scheme.Diesel -> "0"
                    Scheme.Steam -> "1"
                }

            /**
             * The match is exact and case-sensitive, so "diesel" gives null.
             */
            fun fromString(scheme: String): Scheme? {
                return when (scheme) {
                    "Diesel" -> Diesel
                    "Steam" -> Steam
                    else -> null
                }
            }
        }
    }

    /**
     * Asset paths for firmware-update feedback, passed as plain strings to playSound.
     */
    object Firmware {
        @Suppress("unused")
        val Done =
            "sounds/firmware/firmware_done.mp3"
        @Suppress("unused")
        val Fail =
            "sounds/firmware/firmware_fail.mp3"
        @Suppress("unused")
        val Loop =
            "sounds/firmware/firmware_loop_22.wav"
        @Suppress("unused")
        val Ambient =
            "sounds/firmware/firmware_loop_sfx.mp3"
    }

    /**
     * Asset paths for interface sound effects that belong to no scheme.
     */
    object SFX {
        val Beep =
            "sounds/sfx_beep.wav"
        @Suppress("unused")
        val Direction =
            "sounds/change_direction.mp3"
        @Suppress("unused")
        val RadioButton =
            "sounds/sfx_radiobutton.wav"
        @Suppress("unused")
        val Light =
            "sounds/sfx_light.wav"
    }

    /**
     * Base for Diesel and Steam, whose companions declare the same property names and assign asset
     * paths to them.
     */
    open class Theme {
        companion object {
            internal val PowerOn =
                "PowerOn"
            internal val PowerOff =
                "PowerOff"
            internal val AmbientLoop =
                "AmbientLoop"
            internal val ThrottleLoop =
                "ThrottleLoop"
            internal val Bell =
                "Bell"
            internal val WhistleShort =
                "WhistleShort"
            internal val WhistleLong =
                "WhistleLong"
        }
    }

    /**
     * Private because it is reached through get by reflection, where each property name without
     * spaces must match a name built from DieselKeys. "Prime Mover 1" resolves to PrimeMover1, for
     * example.
     */
    private class Diesel : Theme() {
        companion object {
            internal val PowerOn =
                "sounds/diesel/PM_01_StartUp.wav"
            internal val PowerOff =
                "sounds/panel/Steam_PowerOff.mp3"
            /**
             * get returns null for this name because the null value fails the String cast.
             */
            internal val AmbientLoop =
                null
            internal val ThrottleLoop =
                "sounds/diesel/PM_Stretch.wav"
            internal val PrimeMover1 =
                "sounds/diesel/PM_Stretch.wav"
            internal val Bell1 =
                "sounds/panel/D1_Bell1.mp3"
            internal val Bell2 =
                "sounds/panel/D1_Bell2.mp3"
            internal val Bell3 =
                "sounds/panel/D1_Bell3.mp3"
            internal val Horn1 =
                "sounds/panel/D3_HornShort1.mp3"
            internal val Horn2 =
                "sounds/panel/D3_HornShort2.mp3"
            internal val Horn3 =
                "sounds/panel/D3_HornShort3.mp3"
            internal val HornLong1 =
                "sounds/panel/D3_HornLong1.mp3"
            internal val HornLong2 =
                "sounds/panel/D3_HornLong2.mp3"
            internal val HornLong3 =
                "sounds/panel/D3_HornLong3.mp3"
            internal val RadiatorFan1 =
                "sounds/panel/D5_RadiatorFan1.mp3"
            internal val BrakeSqueal1 =
                "sounds/panel/D7_BrakeSqueal1.mp3"
            internal val BrakeSqueal2 =
                "sounds/panel/D7_BrakeSqueal2.mp3"
            internal val BrakeSqueal3 =
                "sounds/panel/D7_BrakeSqueal3.mp3"
            internal val BrakeSqueal4 =
                "sounds/panel/D7_BrakeSqueal4.mp3"
            internal val BrakeRelease1 =
                "sounds/panel/D8_BrakeRelease1.mp3"
            internal val CouplerClank1 =
                "sounds/panel/D9_CouplerClank1.mp3"
            internal val CouplerClank2 =
                "sounds/panel/D9_CouplerClank2.mp3"
            /**
             * These three aliases point at specific numbered variants. Bell uses the first bell,
             * while the whistle aliases use the third horns.
             */
            internal val Bell = Bell1
            internal val WhistleShort = Horn3
            internal val WhistleLong = HornLong3
        }
    }

    /**
     * Same reflection contract as Diesel, with property names matching SteamKeys names such as
     * "Steam Release 1" resolving to SteamRelease1.
     */
    private class Steam: Theme() {
        companion object {
            internal val PowerOn =
                "sounds/panel/Steam_PowerOn.mp3"
            internal val PowerOff =
                "sounds/panel/Steam_PowerOff.mp3"
            internal val AmbientLoop =
                "sounds/steam/STM_01_steam_loop.wav"
            internal val ThrottleLoop =
                "sounds/steam/Chuff_06.wav"
            internal val Chuff1 =
                "sounds/steam/Chuff_06.wav"
            val Bell1 =
                "sounds/panel/S1_Bell1.mp3"
            internal val Bell2 =
                "sounds/panel/S1_Bell2.mp3"
            internal val Bell3 =
                "sounds/panel/S1_Bell3.mp3"
            internal val Whistle1 =
                "sounds/panel/S3_WhistleShort1.mp3"
            internal val Whistle2 =
                "sounds/panel/S3_WhistleShort2.mp3"
            internal val Whistle3 =
                "sounds/panel/S3_WhistleShort3.mp3"
            internal val WhistleLong1 =
                "sounds/panel/S3_WhistleLong1.mp3"
            internal val WhistleLong2 =
                "sounds/panel/S3_WhistleLong2.mp3"
            internal val WhistleLong3 =
                "sounds/panel/S3_WhistleLong3.mp3"
            internal val SteamRelease1 =
                "sounds/panel/S4_SteamRelease1.mp3"
            internal val WaterStop1 =
                "sounds/panel/S5_WaterStop1.mp3"
            internal val Injector1 =
                "sounds/panel/S6_Injector1.mp3"
            internal val BrakeSqueal1 =
                "sounds/panel/S7_BrakeSqueal1.mp3"
            internal val BrakeSqueal2 =
                "sounds/panel/S7_BrakeSqueal2.mp3"
            internal val BrakeSqueal3 =
                "sounds/panel/S7_BrakeSqueal3.mp3"
            internal val BrakeSqueal4 =
                "sounds/panel/S7_BrakeSqueal4.mp3"
            internal val BrakeRelease1 =
                "sounds/panel/S8_BrakeRelease1.mp3"
            internal val CouplerClank1 =
                "sounds/panel/S9_CouplerClank1.mp3"
            internal val CouplerClank2 =
                "sounds/panel/S9_CouplerClank2.mp3"
            internal val Dynamo1 =
                "sounds/panel/S11_Dynamo1.mp3"
            internal val Dynamo2 =
                "sounds/panel/S11_Dynamo2.mp3"
            /**
             * As in Diesel, Bell uses variant 1 while both whistle aliases use variant 3.
             */
            internal val Bell = Bell1
            internal val WhistleShort = Whistle3
            internal val WhistleLong = WhistleLong3
        }
    }

    /**
     * The display keys of the diesel scheme. Each key plus a number from 1 to countOf must match a
     * property in Diesel once spaces are removed.
     */
    enum class DieselKeys {
        Bell,
        Horn,
        Prime_Mover,
        Radiator_Fan,
        Brake_Squeal,
        Brake_Release,
        Coupler_Clank;

        /**
         * Turns the underscore into a space, so Prime_Mover displays as "Prime Mover", the form
         * used as map keys.
         */
        override fun toString() = super.toString().replace('_', ' ')

        companion object {
            // The order of this list becomes the iteration order of the cached LinkedHashMap and
            // of keysForScheme.
            fun asList(): ArrayList<String> {
                val keys = ArrayList<String>()
                keys.add(Bell.toString())
                keys.add(Horn.toString())
                keys.add(Prime_Mover.toString())
                keys.add(Radiator_Fan.toString())
                keys.add(Brake_Squeal.toString())
                keys.add(Brake_Release.toString())
                keys.add(Coupler_Clank.toString())
                return keys
            }

            // Takes the display string, not the enum constant. Keys not listed, and unknown
            // strings, count 1.
            fun countOf(key: String): Int {
                return when (key) {
                    Bell.toString() -> 3
                    Horn.toString() -> 3
                    Brake_Squeal.toString() -> 4
                    Coupler_Clank.toString() -> 2
                    else -> 1
                }
            }
        }
    }

    /**
     * The display keys of the steam scheme, with the same naming contract against the Steam
     * properties.
     */
    enum class SteamKeys {
        Bell,
        Whistle,
        Chuff,
        Steam_Release,
        Water_Stop,
        Injector,
        Brake_Squeal,
        Brake_Release,
        Coupler_Clank,
        Dynamo;

        override fun toString() = super.toString().replace('_', ' ')

        companion object {
            // Fixes the key order of the steam map, as DieselKeys.asList does for diesel.
            fun asList(): ArrayList<String> {
                val keys = ArrayList<String>()
                keys.add(Bell.toString())
                keys.add(Whistle.toString())
                keys.add(Chuff.toString())
                keys.add(Steam_Release.toString())
                keys.add(Water_Stop.toString())
                keys.add(Injector.toString())
                keys.add(Brake_Squeal.toString())
                keys.add(Brake_Release.toString())
                keys.add(Coupler_Clank.toString())
                keys.add(Dynamo.toString())
                return keys
            }

            // Counts for the steam keys; as in DieselKeys, any other string gives 1.
            fun countOf(key: String): Int {
                return when (key) {
                    Bell.toString() -> 3
                    Whistle.toString() -> 3
                    Brake_Squeal.toString() -> 4
                    Coupler_Clank.toString() -> 2
                    Dynamo.toString() -> 2
                    else -> 1
                }
            }
        }
    }
}
