/*
 * Exercises TrainManager against StandInTrain devices under Robolectric's Bluetooth shadows. It
 * covers reactions to adapter state changes and to a missing or disabled adapter, and the values
 * written for speed, lights and settings. It also covers the order of queued commands, advert
 * parsing in ScanRecordCompat, notification subscriptions across reconnects, and the closing of
 * GATT clients. Most tests go through connected(): it launches the app, waits for the named train
 * to be listed, connects it, and waits until tuning has been read and the command queue has
 * drained. Later writes therefore start from an empty queue. Results are observed through local
 * broadcasts caught by receive(), through ShadowToast, and through the fields StandInTrain
 * records.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelbenex.traincontroller.host.AppHost
import com.pelbenex.traincontroller.host.StandInTrain
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

/** The rules the main screen rests on: Bluetooth state, speed and light encoding, the command queue, advert parsing. */
@RunWith(RobolectricTestRunner::class)
class TrainManagerRulesTest {

    /**
     * Polls every 50 ms for up to 8 s, running the host in between, and fails as a JUnit assertion
     * naming what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            AppHost.run(50)
        }
    }

    /** Launches the app with the stand-in advertising and connects it through TrainManager. */
    private fun connected(t: StandInTrain): Train {
        AppHost.launch()
        val tm = AppHost.trainManager
        // Scanning has to list the advertising train before connect can be called on it.
        waitFor("${t.name} found") { tm.getTrains().any { it.name == t.name } }
        // single fails the test if two listed trains share the name.
        val train = tm.getTrains().single { it.name == t.name }
        tm.connect(train)
        // Waiting for a non-null tuning and an empty queue means the setup reads after connecting
        // have finished.
        waitFor("${t.name} connected") { t.connected && train.tuning != null && train.commandQueue.isEmpty() }
        return train
    }

    /**
     * Registers a local receiver for the action that hands each intent to the lambda; it stays
     * registered for the rest of the test.
     */
    private fun receive(action: String, onReceive: (Intent) -> Unit) =
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onReceive(intent)
        }, IntentFilter(action))

    private fun bluetoothState(state: Int) {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // The adapter counts as enabled only in STATE_ON, so TURNING_ON and OFF both leave it
        // disabled.
        adapter.setEnabled(state == BluetoothAdapter.STATE_ON)
        adapter.setState(state)
        // The state-change broadcast is sent by hand so that TrainManager's receiver sees the new
        // state, and idle lets that receiver run.
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        AppHost.idle()
    }

    @Test
    fun bluetoothOffStopsScanningAndOnRestartsItWithToasts() {
        AppHost.launch()
        bluetoothState(BluetoothAdapter.STATE_OFF)
        assertEquals("Bluetooth disconnected. Scanning off...", ShadowToast.getTextOfLatestToast())
        assertFalse(AppHost.trainManager.isScanning)
        // Clearing the toasts makes the zero count that follows refer only to the TURNING_ON step.
        ShadowToast.reset()
        bluetoothState(BluetoothAdapter.STATE_TURNING_ON)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(AppHost.trainManager.isScanning)
        bluetoothState(BluetoothAdapter.STATE_ON)
        assertEquals("Bluetooth connected. Scanning...", ShadowToast.getTextOfLatestToast())
        assertTrue(AppHost.trainManager.isScanning)
    }

    @Test
    fun missingOrDisabledAdapterBroadcastsBleNotOn() {
        AppHost.launch()
        var notOn = 0
        receive(TrainManager.ACTION_BLE_NOT_ON) { notOn++ }
        // A fresh TrainManager created while the adapter is enabled must send no
        // ACTION_BLE_NOT_ON.
        Robolectric.buildService(TrainManager::class.java).create()
        AppHost.idle()
        assertEquals(0, notOn)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        Robolectric.buildService(TrainManager::class.java).create()
        AppHost.idle()
        assertEquals(1, notOn)
        assertEquals("Bluetooth currently powered off. Turn on and come back", ShadowToast.getTextOfLatestToast())

        // With no Bluetooth support the default adapter is absent; the finally block restores the
        // flag so the static setting does not leak into later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        try {
            Robolectric.buildService(TrainManager::class.java).create()
            AppHost.idle()
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        }
        assertEquals(2, notOn)
    }

    @Test
    fun setSpeedWritesSint16NegatedInReverseToOneOrAllTrains() {
        val t = StandInTrain("C0:FF:EE:11:00:01", "Big Boy")
        val train = connected(t)
        val tm = AppHost.trainManager
        tm.setSpeed(train, 300)
        waitFor("speed 300") { t.speed == 300 }
        train.forward = false
        // After forward = false the same call writes the negated value, so 40 arrives as -40.
        tm.setSpeed(train, 40)
        waitFor("speed -40") { t.speed == -40 }
        // A null train addresses every train; this one is still in reverse, so 25 arrives as -25.
        tm.setSpeed(null, 25)
        waitFor("speed -25 to all") { t.speed == -25 }
    }

    @Test
    fun setLightSendsDirectionalPatternsToPortsAndDitchLights() {
        val t = StandInTrain("C0:FF:EE:12:00:01", "Big Boy")
        val train = connected(t)
        val tm = AppHost.trainManager
        // Replaces the lights with a single ditch light on ACC3 so the expected accessory values
        // depend on that one entry.
        train.lights = linkedMapOf("ACC3" to TrainLight("ACC3", "Ditch", "Ditch1"))
        fun light(on: Boolean, expected: IntArray) {
            tm.setLight(train, on)
            waitFor("lights ${expected.joinToString()}") { train.commandQueue.isEmpty() && t.accessories.contentEquals(expected) }
        }
        // In reverse the first two values swap places and the third follows the first; without
        // directional lighting the second value is 0.
        light(true, intArrayOf(0b11111110, 0b00010000, 0b11111110, 0))
        train.forward = false
        light(true, intArrayOf(0b00010000, 0b11111110, 0b00010000, 0))
        light(false, intArrayOf(0, 0, 0, 0))
        train.directionalLighting = false
        train.forward = true
        light(true, intArrayOf(0b11111110, 0, 0b11111110, 0))
    }

    @Test
    fun commandQueueRunsOneOperationAtATimeInOrder() {
        val t = StandInTrain("C0:FF:EE:13:00:01", "Big Boy")
        val train = connected(t)
        val tm = AppHost.trainManager
        val written = mutableListOf<String>()
        receive(TrainManager.ACTION_WRITE_CHARACTERISTIC) {
            // Records two characters taken from position 6 of each characteristic string together
            // with the written value, e.g. "1a=Zephyr".
            written += it.getStringExtra("Characteristic")!!.substring(6, 8) + "=" + it.getStringExtra("Value")
        }
        tm.setTrainName(train, "Zephyr")
        tm.setSpeed(train, 10)
        tm.setStartingVoltage(train, "2")
        tm.setSpeed(train, 20)
        // All four calls are still held in the queue when they return, so none has been sent yet.
        assertEquals(4, train.commandQueue.size)
        waitFor("queue empty") { train.commandQueue.isEmpty() }
        AppHost.idle()
        // The written order matches the call order, and idle after the queue drains lets the last
        // write broadcast arrive.
        assertEquals(listOf("1a=Zephyr", "10=10", "1b=2", "10=20"), written)
        assertEquals("Zephyr", t.trainName)
        assertEquals("2", t.startingVoltage)
        assertEquals(20, t.speed)
    }

    @Test
    fun scanRecordParsesNameAndUuidAndStopsAtBadElements() {
        val uuid = StandInTrain.TRAIN_SERVICE
        // Putting the low 64 bits first in little-endian order yields the UUID's bytes reversed,
        // which is how BLE adverts carry 128-bit UUIDs.
        val lsbFirst = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        // Each advert element starts with a length byte that counts the type byte plus the data: 8
        // covers type 9 and the 7 characters of "Big Boy".
        val name = byteArrayOf(8, 9) + "Big Boy".toByteArray()
        val uuidElement = byteArrayOf(17, 7) + lsbFirst

        val full = ScanRecordCompat(byteArrayOf(2, 1, 6) + uuidElement + name)
        assertEquals("Big Boy", full.getDeviceName())
        assertEquals(listOf(ParcelUuid(uuid)), full.getServiceUuids())

        // A declared length of 20 with only 3 bytes following makes the name unreadable, but the
        // UUID element before it still parses.
        val truncated = ScanRecordCompat(uuidElement + byteArrayOf(20, 9) + "Big".toByteArray())
        assertNull(truncated.getDeviceName())
        assertEquals(listOf(ParcelUuid(uuid)), truncated.getServiceUuids())

        // A zero-length element ends parsing, so the valid name after it is never reached.
        val zeroLength = ScanRecordCompat(byteArrayOf(0) + name)
        assertNull(zeroLength.getDeviceName())
        assertTrue(zeroLength.getServiceUuids().isEmpty())

        // Length 16 leaves 15 data bytes, too few for a UUID, which is skipped; parsing still goes
        // on to the name.
        val shortUuid = ScanRecordCompat(byteArrayOf(16, 7) + lsbFirst.copyOf(15) + name)
        assertTrue(shortUuid.getServiceUuids().isEmpty())
        assertEquals("Big Boy", shortUuid.getDeviceName())

        // A lone 0xE9 byte comes back as é, so the name is read one byte per character.
        val accented = ScanRecordCompat(byteArrayOf(5, 9) + "Caf".toByteArray() + byteArrayOf(0xE9.toByte()))
        assertEquals("Caf\u00e9", accented.getDeviceName())
    }

    @Test
    fun notifyCommandsFollowOnoffAndAreDroppedWithoutAConnection() {
        val t = StandInTrain("C0:FF:EE:30:00:01", "Notifier")
        val train = connected(t)
        val tm = AppHost.trainManager
        val motorPower = StandInTrain.trainUuid("15")
        var notified = 0
        receive(TrainManager.ACTION_CHANGE_CHARACTERISTIC) { if (it.getStringExtra("Characteristic") == TrainManager.TrainMotorPower) notified++ }
        // A motor power broadcast after connecting shows that connecting turned that notification
        // on without any call from the test.
        waitFor("motor power notified") { notified > 0 }
        tm.unnotifyMotorPower(train)
        waitFor("motor power stopped") { motorPower !in t.notifying }

        t.disconnect()
        waitFor("disconnected") { !train.isConnected }
        tm.notifyRailVoltage(train)
        // With no connection the notify request is dropped instead of queued.
        assertTrue(train.commandQueue.isEmpty())
        tm.connect(train)
        waitFor("motor power notifying after reconnecting") { motorPower in t.notifying }
    }

    @Test
    fun gattClientsAreClosedWhenAnAttemptFailsAndWhenTheServiceEnds() {
        val t = StandInTrain("C0:FF:EE:31:00:01", "Closer")
        AppHost.launch()
        val tm = AppHost.trainManager
        waitFor("found") { tm.getTrains().any { it.name == "Closer" } }
        val train = tm.getTrains().single { it.name == "Closer" }
        // Switching the train off makes this connect attempt fail, and the simulated disconnect
        // with a failure status ends it.
        t.switchOff()
        tm.connect(train)
        val device = shadowOf(t.device)
        device.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        AppHost.idle()
        // The newest GATT client on the device must be closed after the failed attempt.
        assertTrue(shadowOf(device.bluetoothGatts.last()).isClosed)

        t.switchOn()
        tm.connect(train)
        waitFor("connected") { t.connected && train.tuning != null && train.commandQueue.isEmpty() }
        val gatt = train.gatt!!
        // Ending the service must stop scanning and close the client of the train that is still
        // connected.
        tm.onDestroy()
        assertFalse(tm.isScanning)
        assertTrue(shadowOf(gatt).isClosed)
    }
}
