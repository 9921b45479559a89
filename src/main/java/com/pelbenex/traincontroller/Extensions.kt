/*
 * Small shared helpers: locale-dependent float formatting, a lambda wrapper for SeekBar progress
 * changes, and a short toast.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.widget.SeekBar
import android.widget.Toast

/**
 * Uses the default locale, so format(3.14159f, 2) gives "3.14" or "3,14" depending on the device.
 */
fun format(value: Float, digits: Int) = "%.${digits}f".format(value)

/**
 * Replaces any listener already set on the bar; only progress changes reach the callback, and
 * touch start and stop are ignored.
 */
fun SeekBar.onProgressChanged(callback: (seekBar: SeekBar, progress: Int, fromUser: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            callback(seekBar, progress, fromUser)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })
}

fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}
