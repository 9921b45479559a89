/*
 * Holds one train's tuning values and packs them into, or reads them from, a 20-byte little-endian
 * block. The block is four single bytes (start_volts, update_period_ms, bemf_delay_ms, k_pf)
 * followed by four 4-byte floats (k_p, k_i, k_d, k_f). asByteArray and fromByteArray use the same
 * field order, so a block written by one reads back unchanged through the other. The nested enums
 * give the minimum, maximum, step and default for each value.
 */
package com.pelbenex.traincontroller

import java.nio.ByteBuffer
import java.nio.ByteOrder

class TrainTuning {
    @JvmField
    var start_volts: Byte = 0
    @JvmField
    var update_period_ms: Byte = 0
    internal var bemf_delay_ms: Byte = 0
    internal var k_pf: Byte = 0
    internal var k_p: Float = 0.0f
    internal var k_i: Float = 0.0f
    internal var k_d: Float = 0.0f
    internal var k_f: Float = 0.0f

    enum class StartVolts(val value: Int) {
        Min(0),
        Max(12),
        Step(1),
        Default(6)
    }

    enum class UpdatePeriod(val value: Int) {
        Min(0),
        Max(20),
        Step(1),
        Default(10)
    }

    enum class EmfDelay(val value: Int) {
        Min(0),
        Max(8),
        Step(1),
        Default(4)
    }

    enum class PowerFactor(val value: Int) {
        Min(0),
        Max(32),
        Step(1),
        Default(16)
    }

    enum class Proportional(val value: Float) {
        Min(0.0f),
        Max(2.0f),
        Step(0.1f),
        Default(1.1f)
    }

    enum class Integral(val value: Float) {
        Min(0.0f),
        Max(14.4f),
        Step(0.1f),
        Default(7.2f)
    }

    enum class Differential(val value: Float) {
        Min(0.0f),
        Max(1.0f),
        Step(0.1f),
        Default(0.235f)
    }

    enum class FeedForward(val value: Float) {
        Min(0.0f),
        Max(1.0f),
        Step(0.1f),
        Default(0.6f)
    }

    fun asByteArray(): ByteArray {
        // 4 bytes plus 4 floats of 4 bytes each is 20, so the buffer is filled exactly and array()
        // returns all of it.
        val byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(start_volts)
        byteBuffer.put(update_period_ms)
        byteBuffer.put(bemf_delay_ms)
        byteBuffer.put(k_pf)
        byteBuffer.putFloat(k_p)
        byteBuffer.putFloat(k_i)
        byteBuffer.putFloat(k_d)
        byteBuffer.putFloat(k_f)
        return byteBuffer.array()
    }

    /**
     * data must hold at least 20 bytes. A shorter array throws BufferUnderflowException partway
     * through, after the earlier fields have already been overwritten. Bytes past the 20th are
     * ignored.
     */
    fun fromByteArray(data: ByteArray) {
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        start_volts = byteBuffer.get()
        update_period_ms = byteBuffer.get()
        bemf_delay_ms = byteBuffer.get()
        k_pf = byteBuffer.get()
        k_p = byteBuffer.float
        k_i = byteBuffer.float
        k_d = byteBuffer.float
        k_f = byteBuffer.float
    }
}
