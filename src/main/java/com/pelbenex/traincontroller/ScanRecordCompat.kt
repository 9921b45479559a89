package com.pelbenex.traincontroller

import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

// Parses raw BLE advertising data into its GAP elements, keyed by their type code
class ScanRecordCompat(scanData: ByteArray) {
    private val parts: HashMap<Int, String>

    init {
        var i = 0

        // parse the GAP data parts
        parts = HashMap()
        // Each pass consumes one length byte plus length bytes, so i always moves forward.
        while (i < scanData.size) {

            // each element is
            // [0]: length of the type byte plus the value
            // [1]: type
            // [2..length]: value
            val length = scanData[i++].toInt() and 0xFF
            if (length == 0) {
                // paranoia check to guarantee progress during loop
                break
            }
            // Example: a 30-byte record has its length byte at 27, so i is 28; a length of 3 needs
            // 31 bytes, so parsing stops.
            if (i + length > scanData.size) {
                // element claims more bytes than the record holds
                break
            }

            // A zero type code ends parsing, and any elements after it are ignored.
            val typeCode = scanData[i].toInt()
            if (typeCode == 0) {
                break
            }

            // isolate the data bytes with special handling for some special cases
            val bytes = scanData.copyOfRange(i + 1, i + length)
            when (typeCode) {

                BLE_UUID128 -> {
                    // Values of any other size are dropped, so no UUID entry is stored.
                    if (bytes.size == 16) {
                        // the UUID is sent least significant byte first, so reverse it before reading
                        val reversed = bytes.reversedArray()
                        val buffer = ByteBuffer.wrap(reversed)
                        val mostSigBits = buffer.long
                        val leastSigBits = buffer.long
                        val uuid = UUID(mostSigBits, leastSigBits)
                        parts[BLE_UUID128] = uuid.toString()
                    }
                }

                BLE_LOCALNAME -> {
                    // decode each byte as one character; bytes are signed, so 0xE9 is read as
                    // code point 233, not -23
                    val sb = StringBuilder(bytes.size)
                    for (u in bytes) {
                        sb.append(String.format("%c", u.toInt() and 0xFF))
                    }
                    parts[BLE_LOCALNAME] = sb.toString()
                }

                else ->
                    // simply concatenate the bytes as hex string if we don't recognize them
                    if (bytes.isNotEmpty()) {

                        val sb = StringBuilder(bytes.size * 2)
                        var sbi: Int = bytes.size
                        // Bytes are appended last to first, so [0x12, 0x34] becomes "3412".
                        while (--sbi >= 0) {
                            sb.append(String.format("%02X", bytes[sbi]))
                        }
                        // A later element with the same type code replaces the earlier entry.
                        parts[typeCode] = sb.toString()
                    }
            }

            // advance to the next element
            i += length

        } // end of "while not all elements are consumed"

    } // end of constructor


    fun getDeviceName(): String? {
        return parts[BLE_LOCALNAME]
    }

    /**
     * Returns at most the single 128-bit UUID, or an empty list when none was parsed.
     */
    fun getServiceUuids(): List<ParcelUuid?> {
        val uuids: ArrayList<ParcelUuid?> = ArrayList<ParcelUuid?>()

        val string = parts[BLE_UUID128]
        if (string != null) {
            val uuid: ParcelUuid? = ParcelUuid.fromString(string)
            if (uuid != null) {
                uuids.add(uuid)
            }
        }

        return uuids
    }

    companion object {
        /**
         * GAP advertising type codes; only 7 and 9 get special decoding.
         */
        internal val BLE_TYPE = 1
        internal val BLE_UUID128 = 7
        internal val BLE_LOCALNAME = 9
        internal val BLE_APPEARANCE = 25
        internal val MANUFACTURER_SPECIFIC_DATA = 255
    }
}
