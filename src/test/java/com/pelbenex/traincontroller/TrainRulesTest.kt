/*
 * Plain unit checks on Train, TrainTuning and Sounds that need no device. They cover the speed
 * ramp's timing and caps, the direction swap, conversions between settings values, display strings
 * and numbers, the 20-byte tuning layout, and sound-name resolution per scheme. The ramp tests use
 * real sleeps, so their asserted ranges leave room for timing jitter.
 */
package com.pelbenex.traincontroller

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules that driving and the train settings rest on: ramp, settings values, tuning block, sounds. */
@RunWith(RobolectricTestRunner::class)
class TrainRulesTest {

    @Test
    fun rampMovesTowardTargetWithoutOvershootAndCapsAt100() {
        val train = Train()
        train.setTargetSpeed(10)
        // The first call only starts the clock.
        assertEquals(0, train.getNextSpeed())
        Thread.sleep(250)
        // About 97 per second for the default acceleration: 250 ms would pass 10, so it stops there.
        assertEquals(10, train.getNextSpeed())

        // Ramping down from 10 also reaches the target within 250 ms and stops at 0 rather than
        // going below it.
        train.setTargetSpeed(0)
        Thread.sleep(250)
        assertEquals(0, train.getNextSpeed())

        // A jump skips the ramp, and 150 is capped to 100 in a single call.
        train.setTargetSpeed(150, jump = true)
        assertEquals(100, train.getNextSpeed())
    }

    @Test
    fun rampStepIsScaledByElapsedTime() {
        val train = Train()
        train.acceleration = 0f // Max rate, 200 per second
        train.setTargetSpeed(100)
        train.getNextSpeed()
        Thread.sleep(100)
        val step = train.getNextSpeed()
        // At 200 per second, 100 ms gives about 20; the range allows for the sleep running longer.
        assertTrue("step $step", step in 15..60)
    }

    @Test
    fun directionSwapInvertsForward() {
        val train = Train()
        train.forward = false
        assertEquals(false, train.forward)
        // With the swap set, the stored false reads back as true, and writing true while swapped
        // still reads true, so the setter inverts as well.
        train.directionSwap = true
        assertEquals(true, train.forward)
        train.forward = true
        assertEquals(true, train.forward)
    }

    @Test
    fun settingsValuesMapBothWays() {
        for (speed in listOf(Train.Speeds.Switcher, Train.Speeds.Freight, Train.Speeds.Passenger, Train.Speeds.FullSpeed)) {
            assertEquals(speed, Train.Speeds.fromValue(Train.Speeds.toValue(speed)!!))
            assertEquals(speed, Train.Speeds.fromString(Train.Speeds.toString(speed)!!))
        }
        // An unrecognised value maps to Unknown instead of throwing.
        assertEquals(Train.Speeds.Unknown, Train.Speeds.fromValue("55"))
        assertEquals(36, Train.Speeds.toNumber(Train.Speeds.Freight))

        for (skin in listOf(Train.Skin.Classic, Train.Skin.Retro, Train.Skin.Steel)) {
            assertEquals(skin, Train.Skin.fromValue(Train.Skin.toValue(skin)!!))
            assertEquals(skin, Train.Skin.fromString(Train.Skin.toString(skin)!!))
        }
        assertEquals(6, Train.StartVoltage.fromValue("1"))
        assertEquals("2", Train.StartVoltage.toValue(12))
        // Start voltage is kept in tenths of a volt, as 6 is shown as "0.6v".
        assertEquals("0.6v", Train.StartVoltage.toString(6))
        assertEquals(0.235f, Train.Differential.fromValue("235"))
        assertEquals("0", Train.Differential.toValue(0.2f))
        assertEquals("20 ms", Train.UpdatePeriod.toString(Train.UpdatePeriod.fromValue("20")))
        for (scheme in Sounds.Scheme.values()) {
            assertEquals(scheme, Sounds.Scheme.fromString(Sounds.Scheme.toString(scheme)))
            assertEquals(scheme, Sounds.Scheme.fromValue(Sounds.Scheme.toValue(scheme)))
        }
    }

    @Test
    fun tuningBlockIsTwentyLittleEndianBytesAndRoundTrips() {
        val tuning = TrainTuning()
        tuning.start_volts = 6
        tuning.update_period_ms = 10
        tuning.bemf_delay_ms = 4
        tuning.k_pf = 16
        tuning.k_p = 1.1f
        tuning.k_i = 7.2f
        tuning.k_d = 0.235f
        tuning.k_f = 0.6f
        val bytes = tuning.asByteArray()
        // Four single-byte fields followed by four 4-byte floats make the 20 bytes.
        assertEquals(20, bytes.size)
        assertArrayEquals(byteArrayOf(6, 10, 4, 16), bytes.copyOfRange(0, 4))
        // k_i reads back from offset 8 in little-endian order.
        assertEquals(7.2f, ByteBuffer.wrap(bytes, 8, 4).order(ByteOrder.LITTLE_ENDIAN).float)

        val back = TrainTuning()
        back.fromByteArray(bytes)
        // The round trip compares bytes, so every field, floats included, must survive unchanged.
        assertArrayEquals(bytes, back.asByteArray())
    }

    @Test
    fun soundNamesResolveToEachSchemesPaths() {
        assertEquals("sounds/panel/D3_HornLong3.mp3", Sounds.get(Sounds.Scheme.Diesel, "Horn Long 3"))
        assertEquals("sounds/steam/STM_01_steam_loop.wav", Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.AmbientLoop))
        // Diesel has no ambient loop, and an unknown name resolves to nothing.
        assertNull(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.AmbientLoop))
        assertNull(Sounds.get(Sounds.Scheme.Diesel, "Horn 9"))

        val train = Train()
        train.soundScheme = Sounds.Scheme.Diesel
        // Mapping the Horn key to "Horn 2" makes both whistle themes resolve to that horn's short
        // and long files.
        train.dieselMap = hashMapOf(Sounds.DieselKeys.Horn.toString() to "Horn 2")
        assertEquals("sounds/panel/D3_HornShort2.mp3", train.getSound(Sounds.Theme.WhistleShort))
        assertEquals("sounds/panel/D3_HornLong2.mp3", train.getSound(Sounds.Theme.WhistleLong))
        assertEquals(listOf("Bell 1", "Bell 2", "Bell 3"), Sounds.getScheme(Sounds.Scheme.Diesel)["Bell"])
        // keysForScheme and valuesForScheme take the scheme by its string name and must agree with
        // getScheme.
        assertEquals(Sounds.getScheme(Sounds.Scheme.Steam).keys.toList(), Sounds.keysForScheme("Steam"))
        assertEquals(Sounds.getScheme(Sounds.Scheme.Steam)["Whistle"], Sounds.valuesForScheme("Steam", "Whistle"))
    }
}
