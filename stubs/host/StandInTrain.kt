// Stand-in for a model train: the device side of its Bluetooth LE radio, on Robolectric's Bluetooth
// shadows. While switched on and not connected it advertises the train service with its name every
// second to the running scans whose filters match. It accepts a GATT connection, offers the train
// service (the characteristics TrainManager names), answers reads from its attribute values, keeps
// what is written, notifies motor power every second once its 0x2902 descriptor is written, and
// answers each GATT call with the app's own callback posted to the main looper, as a device's reply
// arrives after the call. Written 0xE5E7 on switch-to-DFU, it restarts as the firmware-update
// device "RigDfu" (DFU service 00001530-…), collects the image written to its packet
// characteristic and, once the updater disconnects, boots the new firmware as a train again.
@file:Suppress("DEPRECATION")  // the Bluetooth calls the app itself makes

package com.pelbenex.traincontroller.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

class StandInTrain(val address: String, val name: String, firmware: String = "V1.2") {

    companion object {
        fun trainUuid(suffix: String): UUID = UUID.fromString("f688fd$suffix-da9a-2e8f-d003-ebcdcc259af9")
        val TRAIN_SERVICE: UUID = trainUuid("00")
        val DFU_SERVICE: UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123")
        val DFU_CONTROL_POINT: UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123")
        val DFU_PACKET: UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DFU_NAME = "RigDfu"
        const val DFU_COMMAND = 0xE5E7
        private const val R = BluetoothGattCharacteristic.PROPERTY_READ
        private const val W = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val N = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val W_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

        /** The 20-byte tuning block (TrainTuning's layout) with TrainTuning's default values. */
        fun defaultTuning(): ByteArray = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .put(6.toByte()).put(10.toByte()).put(4.toByte()).put(16.toByte()).putFloat(1.1f).putFloat(7.2f).putFloat(0.235f).putFloat(0.6f).array()
    }

    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    var firmware: String = firmware
        private set
    var on = false
        private set
    var dfuMode = false
        private set
    val connected: Boolean get() = link != null
    /** Characteristics whose notifications the connected app has enabled. */
    val notifying = mutableSetOf<UUID>()
    private val image = ByteArrayOutputStream()
    /** The image bytes written to the DFU packet characteristic so far. */
    val firmwareImage: ByteArray get() = synchronized(image) { image.toByteArray() }

    private val trainService = BluetoothGattService(TRAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        add("01", R, firmware.toByteArray())          // firmware version, "V1.2"
        add("02", R, "H1.0".toByteArray())            // hardware version
        add("03", R, "Pelbenex".toByteArray())        // manufacturer
        add("10", R or W or N, byteArrayOf(0, 0))     // speed, SINT16
        add("11", R or W, byteArrayOf(0))             // accessory ports 1-4, UINT8
        add("12", R or W, byteArrayOf(0))
        add("17", R or W, byteArrayOf(0))
        add("18", R or W, byteArrayOf(0))
        add("13", R or N, "24.5".toByteArray())       // temperature
        add("14", R or N, "14.2".toByteArray())       // rail voltage
        add("15", R or N, byteArrayOf(0, 0))          // motor power, UINT16
        add("16", R or W, "16".toByteArray())         // motor current / power factor
        add("19", W, byteArrayOf(0, 0))               // switch to DFU, UINT16
        add("1a", R or W, name.toByteArray())         // name
        add("1b", R or W, "1".toByteArray())          // starting voltage
        add("1c", R or W, defaultTuning())            // tuning block
        add("1d", W, ByteArray(0))                    // DCC packet
        add("1e", R, "V1.0".toByteArray())            // slave device firmware
        add("1f", R or W, byteArrayOf(0))             // connection handling
    }
    private val dfuService = BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(DFU_CONTROL_POINT, W or N, BluetoothGattCharacteristic.PERMISSION_WRITE)
            .also { it.value = byteArrayOf(0); it.addDescriptor(cccd()) })
        addCharacteristic(BluetoothGattCharacteristic(DFU_PACKET, W_NR or W, BluetoothGattCharacteristic.PERMISSION_WRITE)
            .also { it.value = ByteArray(0) })
    }

    private fun BluetoothGattService.add(suffix: String, properties: Int, value: ByteArray) {
        val c = BluetoothGattCharacteristic(trainUuid(suffix), properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        c.value = value
        if (properties and N != 0) c.addDescriptor(cccd())
        addCharacteristic(c)
    }

    private fun cccd() = BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
        .also { it.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE }

    private fun char(suffix: String) = trainService.getCharacteristic(trainUuid(suffix))

    /** The speed last written, signed (negative in reverse). */
    val speed: Int get() = char("10").getIntValue(FORMAT_SINT16, 0)
    /** Accessory ports 1-4 as last written. */
    val accessories: IntArray get() = listOf("11", "12", "17", "18").map { char(it).getIntValue(FORMAT_UINT8, 0) }.toIntArray()
    val trainName: String get() = String(char("1a").value)
    val tuning: ByteArray get() = char("1c").value.clone()
    val startingVoltage: String get() = String(char("1b").value)
    /** Motor power as notified: grows with the speed. */
    val motorPower: Int get() = minOf(Math.abs(speed) * 12, 0xFFFF)

    /** Powers the train: it advertises until connected. */
    fun switchOn() {
        if (on) return
        on = true
        Shadow.extract<ShadowBluetoothDevice>(device).setName(if (dfuMode) DFU_NAME else name)
        main.post(advertiser)
    }

    /** Powers the train off: the connection (if any) is lost and advertising stops. */
    fun switchOff() {
        on = false
        main.removeCallbacks(advertiser)
        disconnect()
    }

    /** The device ends the connection (the app gets STATE_DISCONNECTED). */
    fun disconnect() {
        link?.let { l ->
            Shadow.extract<ShadowBluetoothGatt>(l.gatt).notifyDisconnection(address)
            dropped(l)
        }
    }

    // Advertising: one advertisement a second to each running scan whose filters match it.
    private val advertiser = object : Runnable {
        override fun run() {
            if (!on) return
            if (link == null) advertise()
            main.postDelayed(this, 1000)
        }
    }

    private fun advertise() {
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, SystemClock.elapsedRealtimeNanos())
        for (scan in Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.toList()) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** Advertising data: flags, the complete 128-bit service UUID list, the complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = if (dfuMode) DFU_SERVICE else TRAIN_SERVICE
        val name = (if (dfuMode) DFU_NAME else name).toByteArray()
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06) + byteArrayOf(17, 0x07) + uuidBytes +
            byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    // The connection: this device's end of one BluetoothGatt. The shadow calls this callback
    // synchronously from the app's GATT call; the device acts on the request, then the app's own
    // callback is posted to the main looper like a reply arriving from the radio.
    private var link: Link? = null

    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) dropped(this)
            main.post { app.onConnectionStateChange(g, status, newState) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(g, status) }
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            main.post { app.onCharacteristicRead(g, c, value, status) }
        }
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            main.post { app.onCharacteristicRead(g, c, status) }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            written(c)
            main.post { app.onCharacteristicWrite(g, c, status) }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD) subscribe(d.characteristic.uuid, d.value)
            main.post { app.onDescriptorWrite(g, d, status) }
        }
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            main.post { app.onDescriptorRead(g, d, status, value) }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post { app.onMtuChanged(g, mtu, status) }
        }
    }

    /** A client's connectGatt reached this device: accept it if powered and free. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback ?: return
        if (!on || link != null) return  // nobody answers: the attempt stays pending
        val l = Link(gatt, app)
        link = l
        shadow.setGattCallback(l)
        val service = if (dfuMode) dfuService else trainService
        shadow.addDiscoverableService(service)
        for (c in service.characteristics) {
            if (c.properties and N != 0) shadow.allowCharacteristicNotification(c)
        }
        main.postDelayed({ if (link === l) shadow.notifyConnection(address) }, 50)
    }

    private fun dropped(l: Link) {
        if (link !== l) return
        link = null
        notifying.clear()
        main.removeCallbacks(notifier)
        // The updater went away after sending an image: boot it (its header names the version).
        if (dfuMode && firmwareImage.isNotEmpty()) restart(dfu = false)
    }

    /** Reboots: any connection drops and the device advertises again in its new mode. */
    private fun restart(dfu: Boolean) {
        disconnect()
        if (!dfu) {
            val header = String(firmwareImage.copyOf(minOf(32, firmwareImage.size))).trim { it <= ' ' }.split(" ")
            if (header.firstOrNull() == "PELBENEX-FW") firmware = "V" + header.last()
            char("01").value = firmware.toByteArray()
        } else {
            synchronized(image) { image.reset() }
        }
        dfuMode = dfu
        Shadow.extract<ShadowBluetoothDevice>(device).setName(if (dfu) DFU_NAME else name)
    }

    /** A write the app made: the value is already in the characteristic; act on it. */
    private fun written(c: BluetoothGattCharacteristic) {
        when (c.uuid) {
            trainUuid("19") -> if (c.value.size >= 2 && c.getIntValue(FORMAT_UINT16, 0) == DFU_COMMAND) {
                main.postDelayed({ restart(dfu = true) }, 100)
            }
            DFU_PACKET -> synchronized(image) { image.write(c.value) }
        }
    }

    private fun subscribe(uuid: UUID, value: ByteArray?) {
        val enable = value != null && value.isNotEmpty() && value[0].toInt() and 0x03 != 0
        if (enable) notifying.add(uuid) else notifying.remove(uuid)
        main.removeCallbacks(notifier)
        if (notifying.isNotEmpty()) main.postDelayed(notifier, 1000)
    }

    // Notifications: every second, the characteristics the app subscribed to (motor power from the
    // speed; the others as they are).
    private val notifier = object : Runnable {
        override fun run() {
            val l = link ?: return
            for (uuid in notifying.toList()) {
                val c = (if (dfuMode) dfuService else trainService).getCharacteristic(uuid) ?: continue
                if (uuid == trainUuid("15")) c.setValue(motorPower, FORMAT_UINT16, 0)
                l.app.onCharacteristicChanged(l.gatt, c, c.value.clone())
            }
            main.postDelayed(this, 1000)
        }
    }

    init {  // last, once every property above is set
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        switchOn()
    }

    override fun toString() = "$name ($address, $firmware${if (dfuMode) ", DFU" else ""}): speed $speed, " +
        "accessories ${accessories.joinToString()}, ${if (connected) "connected" else "not connected"}, " +
        "notifying ${notifying.size}, tuning ${tuning.joinToString(" ") { "%02x".format(it) }}"
}
