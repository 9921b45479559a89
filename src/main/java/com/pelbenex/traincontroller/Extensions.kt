package com.pelbenex.traincontroller

import android.content.Context
import android.widget.SeekBar
import android.widget.Toast

/**
 * Uses the default locale, so 3.14159f.format(2) gives "3.14" or "3,14" depending on the device.
 */
fun Float.format(digits: Int) = "%.${digits}f".format(this)

/**
 * Replaces any listener already set; only progress changes reach the callback, and touch start and
 * stop are ignored.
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

fun Context.toast(s: String) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
