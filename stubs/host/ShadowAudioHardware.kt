// Stand-in for the device's audio hardware: Robolectric's AudioSystem has no primary output, so its
// native getPrimaryOutputSamplingRate/getPrimaryOutputFrameCount give 0 and
// AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE / PROPERTY_OUTPUT_FRAMES_PER_BUFFER) gives
// null. This shadow reports a typical phone output (48 kHz, 192 frames per buffer) and keeps the
// rest of Robolectric's ShadowAudioSystem. Registered in src/test/resources/robolectric.properties.
package com.pelbenex.traincontroller.host

import android.media.AudioSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioSystem

@Implements(AudioSystem::class)
class ShadowAudioHardware : ShadowAudioSystem() {
    companion object {
        @JvmStatic
        @Implementation
        fun getPrimaryOutputSamplingRate(): Int = 48000

        @JvmStatic
        @Implementation
        fun getPrimaryOutputFrameCount(): Int = 192
    }
}
