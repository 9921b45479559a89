/*
 * A media player that remembers its last applied volume and sets both channels to one clamped
 * level.
 */
package com.pelbenex.traincontroller

import android.media.MediaPlayer

class NewMediaPlayer : MediaPlayer() {
    private var currentVolume = 1F

    fun getVolume() = currentVolume

    @Suppress("VIRTUAL_MEMBER_HIDDEN") // android-all makes the hidden MediaPlayer.setVolume(float) public
    fun setVolume(newVolume: Float): Boolean {
        var v = newVolume
        if (v < 0)
            v = 0F
        else if (v > 1)
            v = 1F

        // Steps under 0.001 are skipped and return false: at 0.5, asking for 0.5005 does nothing,
        // while 1.5 clamps to 1.
        val changed = Math.abs(v - currentVolume) > 0.001

        if (changed) {
            super.setVolume(v, v)
            currentVolume = v
        }

        return changed
    }

}
