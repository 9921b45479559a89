/*
 * Holds the state of one Bluetooth model train: its connection handles, user settings, lights,
 * sound choices and volumes, and a speed ramp. loadState fills the sound and volume maps, so it
 * must run before the sound getters and setters or saveState, which use those maps with !!. Both
 * loadState and saveState do nothing while gatt is null. Settings are kept in a SharedPreferences
 * file named after the device address. getNextSpeed is polled to move currentSpeed toward
 * targetSpeed at a rate set by acceleration or deceleration and by the wall-clock time between
 * calls.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.SharedPreferences
import java.util.ArrayDeque
import java.util.Queue
import timber.log.Timber

class Train {

    companion object {
        const val INVALID_ID = -1
        const val TRAIN_ID = "com.pelbenex.traincontroller.TRAIN_ID"
        /**
         * getChuffDefaults returns this same map instance, typed as a read-only Map, not a copy.
         * Its pairs equal chuffMapOn and the values of dynamicChuffArray.
         */
        private val ChuffDefaults : MutableMap<Int, Int> = mutableMapOf(Pair(1,1), Pair(2,6), Pair(3,9), Pair(4,13), Pair(5,15), Pair(6,17), Pair(7,20), Pair(8,23), Pair(9,25), Pair(10,26), Pair(11,27), Pair(12,28))

        fun getChuffDefaults() : Map<Int, Int>
        {
            return ChuffDefaults
        }
    }

    /**
     * Only the companion functions are used. Stored strings "0", "1" and "2" map to 0, 6 and 12.
     * Any other input falls back to 0 or "0", and toString gives null for other numbers. For
     * example, fromValue("1") gives 6, toValue(6) gives "1" and toString(6) gives "0.6v".
     */
    enum class StartVoltage {
        Unknown,
        ;
        companion object {
            fun fromValue(value: String) = when (value) {
                "0" -> 0
                "1" -> 6
                "2" -> 12
                else -> { 0 }
            }

            fun toValue(startVoltage: Int) = when (startVoltage) {
                12 -> "2"
                6 -> "1"
                else -> { "0" }
            }

            fun toString(startVoltage: Int) = when (startVoltage) {
                12 -> "1.2v"
                6 -> "0.6v"
                0 -> "0v"
                else -> null
            }
        }
    }

    enum class UpdatePeriod {
        Unknown,
        ;
        companion object {
            /**
             * toInt throws NumberFormatException when the stored string is not a whole number.
             * toValue and fromValue round-trip any Int as plain decimal text.
             */
            fun fromValue(value: String) = value.toInt()

            fun toValue(updatePeriod: Int) = updatePeriod.toString()

            fun toString(updatePeriod: Int) =updatePeriod.toString() + " ms"
        }
    }

    enum class Differential {
        Unknown,
        ;
        companion object {
            /**
             * Only the exact float 0.235F is recognised. Every other value converts to "0" or
             * 0.0F, because the when compares floats by equality.
             */
            fun fromValue(value: String) = when (value) {
                "235" -> 0.235F
                else -> { 0.0F }
            }

            fun toValue(differential: Float) = when (differential) {
                0.235F -> "235"
                else -> { "0" }
            }

            fun toString(differential: Float) = when (differential) {
                0.235F -> ".235"
                else -> { "0" }
            }
        }
    }

    /**
     * The stored form is the mph figure as text, and the display form is the label. fromValue and
     * fromString give Unknown for unmatched input, while toValue and toString give null for
     * Unknown. toNumber returns 100 for both FullSpeed and Unknown.
     */
    enum class Speeds {
        Unknown,
        Switcher,
        Freight,
        Passenger,
        FullSpeed
        ;

        companion object {
            fun fromValue(value: String) = when (value) {
                "25" -> Switcher
                "60" -> Freight
                "80" -> Passenger
                "100" -> FullSpeed
                else -> { Unknown }
            }

            fun toValue(speed: Speeds) = when (speed) {
                Switcher -> "25"
                Freight -> "60"
                Passenger -> "80"
                FullSpeed -> "100"
                else -> { null }
            }

            /**
             * Must match toString text exactly, because loadState reads topSpeed back from the
             * label that saveState wrote.
             */
            fun fromString(value: String) = when (value) {
                "Switcher (25 mph)" -> Switcher
                "Freight (60 mph)" -> Freight
                "Passenger (80 mph)" -> Passenger
                "Full Speed (100 mph)" -> FullSpeed
                else -> { Unknown }
            }

            fun toString(speed: Speeds) = when (speed) {
                Switcher -> "Switcher (25 mph)"
                Freight -> "Freight (60 mph)"
                Passenger -> "Passenger (80 mph)"
                FullSpeed -> "Full Speed (100 mph)"
                else -> { null }
            }

            fun toNumber(speed: Speeds) = when (speed) {
                Switcher -> 13
                Freight -> 36
                Passenger -> 52
                else -> { 100 }
            }
        }
    }

    /**
     * getNextSpeed uses Min and Mid as the ends of its linear mapping, in speed units per second,
     * and Max when acceleration is 0.
     */
    enum class Acceleration(val value: Float) {
        Min(1.0F),
        Mid(100.0F),
        Max(200.0F),
        Step(0.1F),
        Default(0.1F),
        ;
    }

    enum class Deceleration(val value: Float) {
        Min(1.0F),
        Mid(100.0F),
        Max(200.0F),
        Step(0.1F),
        Default(0.1F),
        ;
    }

    /**
     * loadState and saveState persist the skin as its label through fromString and toString. The
     * fromValue and toValue pair uses "0" to "2" instead. Unknown has no label or value and yields
     * null.
     */
    enum class Skin {
        Unknown,
        Classic,
        Retro,
        Steel,
        ;
        companion object {
            fun fromValue(value: String) = when (value) {
                "0" -> Classic
                "1" -> Retro
                "2" -> Steel
                else -> { Unknown }
            }

            fun toValue(skin: Skin) = when (skin) {
                Classic -> "0"
                Retro -> "1"
                Steel -> "2"
                else -> { null }
            }

            fun toString(skin: Skin) = when (skin) {
                Classic -> "Classic"
                Retro -> "Retro"
                Steel -> "Steel"
                else -> { null }
            }

            fun fromString(name: String) = when (name) {
                "Classic" -> Classic
                "Retro" -> Retro
                "Steel" -> Steel
                else -> { Unknown }
            }
        }
    }

    var commandQueue: Queue<TrainCommand> = ArrayDeque()
    /**
     * Zero means getNextSpeed has not run yet. The first call sets it to now, so that call sees
     * zero elapsed time and returns the current speed unchanged.
     */
    private var lastTime: Long = 0

    // lights
    var light = false
    var bell = false
    /**
     * Null until loadState runs. After that it holds ACC1 to ACC4 in that insertion order.
     */
    var lights: MutableMap<String,TrainLight?>? = null

    // properties
    var tuningEnabled:    Boolean = false
    var chuffSync:        Boolean = false
    var oldFirmware:      Boolean = false
    var available:        Boolean = false
    var soundSchemeChanged: Boolean = false
    var powered:          Boolean = false

    /**
     * dieselMap and steamMap map a sound key to the chosen sound name, such as "Horn 3". volumeMap
     * is keyed by "Scheme.key", such as "Diesel.Bell", and setSoundVolume divides its values by
     * 100 for the sequencer.
     */
    var dieselMap: MutableMap<String,String>? = null
    var steamMap: MutableMap<String,String>? = null
    var volumeMap: MutableMap<String,Int>? = null

    /**
     * Sends speed 0 only when setSpeedOnConnect is set. The safe call makes this a no-op while
     * trainManager is null.
     */
    fun startup() {
        if (setSpeedOnConnect) {
            trainManager?.setSpeed(this, 0)
        }
    }

    @JvmOverloads
    fun shutdown(andStop: Boolean = false, allSounds: Boolean = false) {

        if (soundScheme == Sounds.Scheme.Diesel) {

            Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.AmbientLoop))
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.ThrottleLoop))
            if (allSounds) {
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.AmbientLoop))
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ThrottleLoop))
            }

        } else {

            Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.AmbientLoop))
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ThrottleLoop))
            if (allSounds) {
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.AmbientLoop))
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.ThrottleLoop))
            }
        }

        Sounds.sequencerStop(Sounds.Scheme.Diesel)
        Sounds.sequencerStop(Sounds.Scheme.Steam)

        if (andStop) {
            trainManager?.setSpeed(this, 0)
        }
    }

    /**
     * For the Bell and whistle themes, the user's choice for the active scheme is read from its
     * map and resolved through Sounds.get. For a long whistle, every space in the choice becomes "
     * Long ", so "Horn 3" becomes "Horn Long 3". Other themes go straight to Sounds.get. Returns
     * null when soundScheme is neither Diesel nor Steam. The !! throws before loadState has run,
     * or when the key is missing.
     */
    fun getSound(which: String): String? {
        val name: String?
        if (soundScheme == Sounds.Scheme.Diesel) {
            name = if (which == Sounds.Theme.Bell) {
                Sounds.get(Sounds.Scheme.Diesel, getSound(Sounds.Scheme.Diesel, Sounds.DieselKeys.Bell.name)!!)
            } else if (which == Sounds.Theme.WhistleShort) {
                Sounds.get(Sounds.Scheme.Diesel, getSound(Sounds.Scheme.Diesel, Sounds.DieselKeys.Horn.name)!!)
            } else if (which == Sounds.Theme.WhistleLong) {
                Sounds.get(Sounds.Scheme.Diesel, getSound(Sounds.Scheme.Diesel, Sounds.DieselKeys.Horn.name)!!.replace(" ", " Long "))
            } else {
                Sounds.get(Sounds.Scheme.Diesel, which)
            }
        } else if (soundScheme == Sounds.Scheme.Steam) {
            name = if (which == Sounds.Theme.Bell) {
                Sounds.get(Sounds.Scheme.Steam, getSound(Sounds.Scheme.Steam, Sounds.SteamKeys.Bell.name)!!)
            } else if (which == Sounds.Theme.WhistleShort) {
                Sounds.get(Sounds.Scheme.Steam, getSound(Sounds.Scheme.Steam, Sounds.SteamKeys.Whistle.name)!!)
            } else if (which == Sounds.Theme.WhistleLong) {
                Sounds.get(Sounds.Scheme.Steam, getSound(Sounds.Scheme.Steam, Sounds.SteamKeys.Whistle.name)!!.replace(" ", " Long "))
            } else {
                Sounds.get(Sounds.Scheme.Steam, which)
            }
        } else name = null
        return name
    }

    /**
     * Any scheme other than Diesel reads steamMap. Throws if loadState has not filled the maps.
     */
    fun getSound(scheme: Sounds.Scheme, key: String): String? {
        if (scheme == Sounds.Scheme.Diesel) {
            return dieselMap!![key]
        }
        return steamMap!![key]
    }

    fun setSound(scheme: Sounds.Scheme, key: String, value: String) {
        if (scheme == Sounds.Scheme.Diesel) {
            dieselMap!![key] = value
        } else {
            steamMap!![key] = value
        }
    }

    fun getSoundVolume(scheme: Sounds.Scheme, key: String): Int? {
        // The key has the "Diesel.Bell" shape that loadState uses when filling volumeMap.
        val volumeKey = String.format("%s.%s", scheme.name, key)
        return volumeMap!![volumeKey]
    }

    fun setSoundVolume(scheme: Sounds.Scheme, key: String, value: Int) {
        // For example, scheme Steam, key "Chuff" and value 40 set the live sequencer volume to 0.4
        // and then store 40. Other keys are only stored.
        val volumeKey = String.format("%s.%s", scheme.name, key)
        // the looping sequencer sounds also get their live volume updated
        when (volumeKey) {
            "Diesel.Prime Mover", "Steam.Chuff" -> Sounds.sequencerSetVolume(scheme, value.toDouble() / 100.0)
        }
        volumeMap!![volumeKey] = value
    }

    /**
     * The preferences file is named "com.pelbenex.traincontroller." plus the device address. Each
     * setting falls back to the given default when its key is absent. Nothing happens while gatt
     * is null.
     */
    fun loadState(context: Context) {
        gatt?.let {
            val sp: SharedPreferences = context.getSharedPreferences("com.pelbenex.traincontroller." + it.device.address, Context.MODE_PRIVATE)
            name = sp.getString("name", name)
            // skinValue is only logged. The skin itself is parsed from its label, defaulting to
            // Classic, and an unmatched label gives Unknown.
            val skinValue = sp.getString("skin", "none")!!
            Timber.i("Saved skin: " + skinValue)
            skin = Skin.fromString(sp.getString("skin", Skin.toString(Skin.Classic))!!)

            // The !! throws if Sounds.Scheme.fromString returns null for the stored text.
            soundScheme = Sounds.Scheme.fromString(sp.getString("soundScheme", Sounds.Scheme.toString(Sounds.Scheme.Steam))!!)!!
            chuffSync = sp.getBoolean("chuffSync", false)

            topSpeed = Speeds.fromString(sp.getString("topSpeed", Speeds.toString(Speeds.Freight))!!)
            firstSpeedStep = sp.getInt("firstSpeedStep", 1)
            directionalLighting = sp.getBoolean("directionalLighting", true)
            directionSwap = sp.getBoolean("directionSwap", false)
            tuningEnabled = sp.getBoolean("tuningEnabled", false)
            throttleSoundsEnabled = sp.getBoolean("throttleSoundsEnabled", true)
            setSpeedOnConnect = sp.getBoolean("setSpeedOnConnect", false)
            Sounds.reverbEnabled = sp.getBoolean("reverbEnabled", true)

            // lightsSaved is written, as true, only by saveState when lights is non-null. Until
            // then, the four lights come fresh from TrainLight.getLight.
            val lightsSaved = sp.getBoolean("lightsSaved", false)
            if (lightsSaved) {
                lights = LinkedHashMap<String,TrainLight?>()
                for (i in 1 .. 4) {
                    val which = String.format("ACC%d", i)
                    // Each saved field falls back to the value from getLight. The !! throws if
                    // getLight returns null for ACC1 to ACC4.
                    val light = TrainLight.getLight(which)!!
                    // "error" appears only when the preference is absent and the light's own name
                    // is null. The same holds for type below.
                    light.name = sp.getString(String.format("%s_name",which), light.name) ?: "error"
                    light.type = sp.getString(String.format("%s_type",which), light.type) ?: "error"
                    light.visible = sp.getBoolean(String.format("%s_visible",which), light.visible)
                    light.period = sp.getInt(String.format("%s_period",which), light.period)
                    light.value = sp.getInt(String.format("%s_value",which), light.value)
                    light.holdover = sp.getInt(String.format("%s_holdover",which), light.holdover)
                    lights!!.put(which,light)
                }
            } else {
                lights = LinkedHashMap<String,TrainLight?>()
                lights!!.put("ACC1", TrainLight.getLight("ACC1"))
                lights!!.put("ACC2", TrainLight.getLight("ACC2"))
                lights!!.put("ACC3", TrainLight.getLight("ACC3"))
                lights!!.put("ACC4", TrainLight.getLight("ACC4"))
            }

            // Both maps are rebuilt on each load, replacing any selections held in memory.
            dieselMap = HashMap<String,String>()
            steamMap = HashMap<String,String>()

            val dieselKeys = Sounds.DieselKeys.asList()
            val steamKeys = Sounds.SteamKeys.asList()

            for (s in dieselKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Diesel.name, s)
                // When nothing is stored under "Diesel.<key>", the default is "<key> 1", or "<key>
                // 3" for Horn. For example, an unsaved Bell gives "Bell 1".
                val value = sp.getString(key, "${s} ${if (s == Sounds.DieselKeys.Horn.toString()) { 3 } else { 1 }}")?:"error"
                dieselMap!!.put(s,value)
            }

            for (s in steamKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Steam.name, s)
                // Same defaults for steam, with 3 for Whistle.
                val value = sp.getString(key, "${s} ${if (s == Sounds.SteamKeys.Whistle.toString()) { 3 } else { 1 }}")?:"error"
                steamMap!!.put(s,value)
            }

            // Volumes are stored under "Diesel.Bell.Volume" but kept in memory as "Diesel.Bell".
            // Defaults are 75 for Prime_Mover, 40 for Chuff and 100 for everything else.
            volumeMap = HashMap<String,Int>()

            for (s in dieselKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Diesel.name, s)
                val volumeKey = String.format("%s.Volume", key)
                val volume = sp.getInt(volumeKey, if (s == Sounds.DieselKeys.Prime_Mover.toString()) { 75 } else { 100 })
                volumeMap!!.put(key,volume)
            }

            for (s in steamKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Steam.name, s)
                val volumeKey = String.format("%s.Volume", key)
                val volume = sp.getInt(volumeKey, if (s == Sounds.SteamKeys.Chuff.toString()) { 40 } else { 100 })
                volumeMap!!.put(key,volume)
            }
        }
    }

    /**
     * Writes the same keys loadState reads. commit() writes synchronously, and its boolean result
     * is ignored.
     */
    fun saveState(context: Context) {
        gatt?.let {
            val sp: SharedPreferences =
                context.getSharedPreferences("com.pelbenex.traincontroller." + it.device.address, Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString("name", name)
            // If skin is Unknown, toString returns null. putString with null removes the key, so
            // the next load falls back to Classic. topSpeed Unknown likewise falls back to
            // Freight.
            editor.putString("skin", Skin.toString(skin))
            editor.putString("soundScheme", Sounds.Scheme.toString(soundScheme))

            editor.putBoolean("chuffSync", chuffSync)

            editor.putString("topSpeed", Speeds.toString(topSpeed))
            editor.putInt("firstSpeedStep", firstSpeedStep)
            editor.putBoolean("directionalLighting", directionalLighting)
            editor.putBoolean("directionSwap", directionSwap)
            editor.putBoolean("tuningEnabled", tuningEnabled)
            editor.putBoolean("throttleSoundsEnabled", throttleSoundsEnabled)
            editor.putBoolean("setSpeedOnConnect", setSpeedOnConnect)
            editor.putBoolean("reverbEnabled", Sounds.reverbEnabled)

            // A null light value in the map throws at the !! below.
            if (lights != null) {
                for (entry in lights!!) {
                    val which = entry.key
                    val light = entry.value!!
                    editor.putString(String.format("%s_name",which), light.name)
                    editor.putString(String.format("%s_type",which), light.type)
                    editor.putBoolean(String.format("%s_visible",which), light.visible)
                    editor.putInt(String.format("%s_period",which), light.period)
                    editor.putInt(String.format("%s_value",which), light.value)
                    editor.putInt(String.format("%s_holdover",which), light.holdover)
                }
                editor.putBoolean("lightsSaved", true)
            }

            val dieselKeys = Sounds.DieselKeys.asList()
            val steamKeys = Sounds.SteamKeys.asList()

            // sound selections
            for (s in dieselKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Diesel.name, s)
                // Throws if saveState runs before loadState has created the maps.
                editor.putString(key, dieselMap!![s])
            }
            for (s in steamKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Steam.name, s)
                editor.putString(key, steamMap!![s])
            }

            // sound volumes
            for (s in dieselKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Diesel.name, s)
                // The inner !! throws if volumeMap lacks the key, which loadState fills for every
                // listed key.
                editor.putInt(String.format("%s.Volume", key), volumeMap!![key]!!)
            }
            for (s in steamKeys) {
                val key = String.format("%s.%s", Sounds.Scheme.Steam.name, s)
                editor.putInt(String.format("%s.Volume", key), volumeMap!![key]!!)
            }
            editor.commit()
        }
    }

    /**
     * Reports true while a user-requested disconnect is in effect, even when available is false.
     */
    val isAvailable: Boolean get() {
        if (userRequestedDisconnect) {
            return true
        }
        if (available) {
            return true
        }
        return false
    }

    /**
     * Depends only on whether gatt is set, not on any live link state.
     */
    val isConnected: Boolean get() {
        if (gatt != null) {
            return true
        }
        return false
    }

    /**
     * Returns 12 when no tuning is present. The setter is silently ignored in that case, and
     * values above 127 wrap when converted to Byte.
     */
    var startVoltage: Int
        get() {
            return if (tuning != null) tuning!!.start_volts.toInt() else 12
        }
        set(startVoltage) {
            if (tuning != null) tuning!!.start_volts = startVoltage.toByte()
        }

    var updatePeriod: Int
        get() {
            // Returns 20 when no tuning is present.
            return if (tuning != null) tuning!!.update_period_ms.toInt() else 20
        }
        set(updatePeriod) {
            // Unlike startVoltage's setter, this throws when tuning is null. Only values in
            // -128..127 read back unchanged, so 200 reads back as -56.
            tuning!!.update_period_ms = updatePeriod.toByte()
        }

    /**
     * A disconnect the user asked for keeps available unchanged, so isAvailable stays true.
     */
    fun disconnected() {
        if (!userRequestedDisconnect) {
            available = false
        }
    }

    /**
     * Scans every light without stopping early, so when two lights share a type the later one in
     * ACC1 to ACC4 order wins. Returns null when there is no match or lights is null.
     */
    fun getLightByType(type: String): TrainLight? {
        var found: TrainLight? = null
        if (lights != null) {
            for (entry in lights!!) {
                val value = entry.value
                if (type == value?.type) {
                    found = value
                }
            }
        }
        return found
    }

    var tuning: TrainTuning? = null
    var device: BluetoothDevice? = null
    var gatt: BluetoothGatt? = null
    var charsMap: MutableMap<String, BluetoothGattCharacteristic>? = null
    var discovering = false
    var connecting = false
    var disconnecting = false
    /**
     * Read by isAvailable and disconnected to tell a user disconnect apart from a lost link.
     */
    var userRequestedDisconnect = false

    var id: Int = 0
    var firmwareVersion = 0f
    var name: String? = null

    // speed
    var currentSpeed:   Float = 0f
    var targetSpeed:    Float = 0f

    fun getTargetSpeedInt() : Int {
        return targetSpeed.toInt()
    }
    /**
     * With jump set, currentSpeed takes the target at once and getNextSpeed has no ramp to run.
     * lastTime is left unchanged.
     */
    @JvmOverloads
    fun setTargetSpeed(value: Int, jump: Boolean = false) {
        targetSpeed = value.toFloat()
        if (jump) { currentSpeed = targetSpeed }
    }
    /**
     * Adds rate times the seconds since the last call, then clamps the result to 0, the target and
     * 100. A larger acceleration value gives a slower ramp. With the default of 6.93, the rate is
     * (248.07 / 255) × 99 + 1 ≈ 97.31 per second. At 255 the rate is Min (1), and at 0 it is Max
     * (200).
     */
    fun getNextSpeed(): Int
    {
        val now = System.currentTimeMillis()
        if (this.lastTime == 0L) {
            this.lastTime = now
        }

        var rate = 0.0f
        // When target equals current, control takes the deceleration branch. The overshoot check
        // below then snaps the speed back to the target, so the speed holds steady.
        if (this.targetSpeed > this.currentSpeed) {
            if (this.acceleration == 0.0f) {
                rate = Acceleration.Max.value
            } else {
                // 0..255  to  Acceleration.Mid..Acceleration.Min
                rate = ((255f - acceleration) / 255f) * (Acceleration.Mid.value - Acceleration.Min.value) + Acceleration.Min.value
            }
        } else {
            if (this.deceleration == 0.0f) {
                rate = -Deceleration.Max.value
            } else {
                // 0..255  to  Deceleration.Mid..Deceleration.Min
                rate = -(((255f - deceleration) / 255f) * (Deceleration.Mid.value - Deceleration.Min.value) + Deceleration.Min.value)
            }
        }

        // For example, 100 ms at 97.31 per second adds about 9.73.
        var speed = this.currentSpeed + (
                (rate) *
                ((now - this.lastTime).toFloat() / 1000.0f)     // elapsed seconds
        )

        speed = if (speed < 0.0F) { 0.0F } else { speed } // min speed is 0

        // Stops a step from passing the target. Rising from 50 toward 55 with a step to 59.7
        // yields 55.
        if (rate > 0.0F && speed > this.targetSpeed
            || rate < 0.0F && speed < this.targetSpeed
        ) {
            speed = this.targetSpeed
        }

        if (speed > 100.0F) { speed = 100.0F }
        this.currentSpeed = speed
        this.lastTime = now
        // toInt truncates, so 9.73 is returned as 9 while currentSpeed keeps the fraction for the
        // next step.
        return speed.toInt()
    }

    var autoConnect:    Boolean = true

    var topSpeed:                   Speeds = Speeds.Freight
    var acceleration:               Float = 6.93F
    var deceleration:               Float = 20.0F
    var firstSpeedStep:             Int = 1
    var directionSwap:              Boolean = false
    var directionalLighting:        Boolean = true
    var throttleSoundsEnabled:      Boolean = true
    var setSpeedOnConnect:          Boolean = false
    /**
     * The stored value is inverted on both get and set when directionSwap is on, so a read returns
     * what was set while the flag stays unchanged. Toggling directionSwap flips the reported
     * direction: with swap on, setting true stores false, and turning swap off then reads false.
     */
    var forward: Boolean = true
        get() { return if (!directionSwap) field else !field }
        set(value) {
            field = if (!directionSwap) { value } else { !value }
        }
    var skin: Skin = Skin.Retro
    var soundScheme: Sounds.Scheme = Sounds.Scheme.Diesel

    var lastScanTime: Long = 0
    var lastNotifyTime: Long = 0
    var trainManager: TrainManager? = null
    var doneCallbackConnected = false

    /**
     * chuffMapOn has keys 1 to 12, and chuffMapOff maps each of 1 to 27 to itself.
     */
    var chuffMapOn:     Map<Int,Int> = mutableMapOf(1 to 1, 2 to 6, 3 to 9, 4 to 13, 5 to 15, 6 to 17, 7 to 20, 8 to 23, 9 to 25, 10 to 26, 11 to 27, 12 to 28)
    var chuffMapOff:    Map<Int,Int> = mutableMapOf(1 to 1, 2 to 2, 3 to 3, 4 to 4, 5 to 5, 6 to 6, 7 to 7, 8 to 8, 9 to 9, 10 to 10, 11 to 11, 12 to 12, 13 to 13, 14 to 14, 15 to 15, 16 to 16,17 to 17,18 to 18, 19 to 19, 20 to 20, 21 to 21, 22 to 22, 23 to 23, 24 to 24, 25 to 25, 26 to 26, 27 to 27)
    var staticChuffArray:   List<Int> = (1..28).toMutableList()
    var dynamicChuffArray:  List<Int> = mutableListOf(1,6,9,13,15,17,20,23,25,26,27,28)
    /**
     * The getters below pick the dynamic or static variant from chuffSync on every read.
     */
    var chuffArray:     List<Int> = staticChuffArray
        get() = if (chuffSync) dynamicChuffArray else staticChuffArray
    var chuffMap:           Map<Int,Int> = chuffMapOff
        get() = if (chuffSync) chuffMapOn else chuffMapOff

    /**
     * Starts at Int.MAX_VALUE, outside the 0 to 100 range that getNextSpeed returns.
     */
    var lastSpeed           = Int.MAX_VALUE
}
