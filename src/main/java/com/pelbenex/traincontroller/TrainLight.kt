/*
 * Models one accessory light on a train port and drives its output value, sending each new value
 * through the manager for ACC1 to ACC4. Setting onoff runs turnOn or turnOff, which pick a pattern
 * from type: a steady level, a one-shot switch, a flash, or the paired Ditch1/Ditch2 flash with a
 * holdover. Timer threads change value on their own schedule, which is why turnOn and turnOff are
 * synchronized. The four lights live in a shared companion map, where getLightByType finds a
 * partner light.
 */
package com.pelbenex.traincontroller

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class TrainLight(val port: String, name: String, initialType: String) {

    private var mTimer: Timer? = null
    private var mHoldoverTimer: Timer? = null
    var mState = false
    var type:String
    var name:String
    private var inHoldover = false

    /**
     * Every assignment, including each timer toggle, is logged and sent at once.
     */
    var value:Int = OnOff.Default.number
        set(value)
        {
            field = value
            sendValue()
        }

    var holdover:Int = Ditch2.Default.number
    var enabled = true
    /**
     * ACC1 always reads as visible, and hiding any other light also switches it off.
     */
    var visible:Boolean = false
        get() = if(port == "ACC1") true else field
        set(value) {
            field = value
            if(!value)
                onoff = false
        }

    var train:Train? = null
    var manager:TrainManager?  = null

    init {
        this.type = initialType
        this.name = name
    }

    var onoff: Boolean = false
        set(value) {
            field = value
            if(value)
                turnOn()
            else
                turnOff()
        }

    /**
     * For On/Off the period is the steady output value, and setting it turns the light on. For a
     * flashing light it restarts a running timer so the new period applies.
     */
    var period:Int = Flash.Default.number
        set(value)
        {
            field = value
            when (type) {
                "Ditch2" -> {}
                "On/Off" -> {
                    onoff = true // reset light
                }
                else -> {
                    if(mTimer != null) {                 // if flashing with timer,
                        onoff = false
                        onoff = true     // reset light
                    }
                }
            }
        }

    /**
     * OnOff holds output values; Switch, Flash and Ditch1 hold periods in ms; Ditch2 holds the
     * holdover in ms.
     */
    enum class OnOff(val number:Int) { Min(0), Default(254),  Max(254) }
    enum class Switch(val number:Int) { Min(100), Default(200), Max(2500) }
    enum class Flash(val number:Int) { Min(500), Default(1000),  Max(1250) }
    enum class Ditch1(val number:Int) { Min(250), Default(1000),  Max(2500) }
    enum class Ditch2(val number:Int) { Min(0), Default(5000), Max(10000) }

    /**
     * Searches the shared companion map and returns the first light of that type, or null when
     * train or its lights is null.
     */
    fun getLightByType(type: String) : TrainLight? {

        var result:TrainLight? = null

        if(train != null && train!!.lights != null)
            for(light in lights.values)
                if (light.type == type) {
                    result = light
                    break
                }

        return result
    }

    /**
     * Synchronized with turnOff: a holdover timer thread turns lights off while the caller's
     * thread turns them on.
     */
    @Synchronized
    fun turnOn() {

        if(!onoff)
            return

        val delay = period.toLong()

        // Any running timer is cancelled and replaced, so calling turnOn again restarts the
        // pattern instead of stacking a second schedule.
        if(mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }

        if(mTimer == null)
            mTimer = Timer()

        when (type) {

            "On/Off" -> value = period

            "Switch" -> {
                // Switch goes to full output, then a single SwitchTimer run after period ms drops
                // it to Min.
                value = OnOff.Max.number
                mTimer!!.schedule(SwitchTimer(),delay)
            }

            "Flash" -> {
                value = OnOff.Max.number
                mTimer!!.schedule(FlashTimer(), 0, delay)
            }

            "Ditch1" -> {
                value = OnOff.Max.number                  // Ditch2 to on too
                mTimer!!.schedule(FlashTimer(), 0, delay)

                // Turning Ditch1 on again during a holdover cancels the pending shut-off.
                mHoldoverTimer?.cancel()
                mHoldoverTimer = null
                inHoldover= false

                // Ditch2 copies Ditch1's period and starts at Min while Ditch1 starts at Max. Both
                // then toggle every period ms, for example every 1000 ms, so the two alternate.
                val light = getLightByType("Ditch2")
                light?.period = period
                light?.onoff = true
            }

            "Ditch2" -> {
                value = OnOff.Min.number
                mTimer!!.schedule(FlashTimer(), 0, delay)
            }

            else -> mTimer = null
        }
    }

    @Synchronized
    fun turnOff() {

        // The first turn-off of Ditch1 only starts the holdover. Both lights keep flashing for
        // Ditch2's holdover (5000 ms by default), then HoldoverTimer turns both off. Without a
        // Ditch2 light (no train attached) Ditch1 just stops.
        val light = if(type == "Ditch1" && !inHoldover) getLightByType("Ditch2") else null

        if(light != null) {
            val delay = light.holdover.toLong()

            inHoldover = true
            mHoldoverTimer?.cancel()
            mHoldoverTimer = null

            mHoldoverTimer = Timer()
            mHoldoverTimer!!.schedule(HoldoverTimer(), delay)

        } else {

            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }

            if (type == "Ditch1" || type == "Ditch2")
                value = OnOff.Max.number
            else
                value = OnOff.Min.number
        }
    }

    fun sendValue() {
        Timber.i("Setting $port to $value")
        when(port)
        {
            "ACC1" -> manager?.setAccessory1(train!!,value)
            "ACC2" -> manager?.setAccessory2(train!!, value)
            "ACC3" -> manager?.setAccessory3(train!!, value)
            "ACC4" -> manager?.setAccessory4(train!!, value)
        }
    }

    /**
     * Created by the Ditch1 light's turnOff. If light1 is that same instance, inHoldover is still
     * true, so its turnOff takes the plain stop path. The flag is cleared afterwards, so the next
     * turn-off starts a new holdover.
     */
    inner class HoldoverTimer : TimerTask() {
        override fun run() {

            val light1 = getLightByType("Ditch1")
            light1?.onoff = false

            val light2 = getLightByType("Ditch2")
            light2?.onoff = false

            inHoldover=false
        }
    }

    /**
     * Each run inverts value between Max and Min; any other value, such as an On/Off level,
     * becomes Max.
     */
    inner class FlashTimer: TimerTask() {
        override fun run() {
            if (value == OnOff.Max.number)
                value = OnOff.Min.number
            else
                value = OnOff.Max.number
        }
    }

    /**
     * Only lowers Max to Min and never switches a light back on.
     */
    inner class SwitchTimer: TimerTask() {
        override fun run() {
            if (value == OnOff.Max.number)
                value = OnOff.Min.number
        }
    }

    /**
     * One map keyed by port, so every train and caller sees the same four TrainLight objects.
     */
    companion object {
        // Port,Name,Type
        var lights = mutableMapOf<String, TrainLight>(
            "ACC1" to TrainLight("ACC1", "Front"  ,"On/Off"),
            "ACC2" to TrainLight("ACC2", "Rear"   ,"On/Off"),
            "ACC3" to TrainLight("ACC3", "Ditch 1","Ditch1"),
            "ACC4" to TrainLight("ACC4", "Ditch 2","Ditch2")
        )

        fun getLight(port: String) : TrainLight?
        {
            return lights.get(port)
        }
    }
}
