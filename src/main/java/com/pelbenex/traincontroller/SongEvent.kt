package com.pelbenex.traincontroller

/**
 * One instruction at a time value, with up to three optional parameters.
 */
internal data class SongEvent(
    val time: Float,
    val instruction: String,
    // generic parameters whose use depends on the instruction, null when unused
    val p1: Float?,
    val p2: Float?,
    val p3: Float?
)
