/*
 * A test screen that wires buttons, checkboxes and seek bars to the Sounds helper so sounds can be
 * played, stopped, looped and adjusted by hand. All sound names are looked up once in onCreate and
 * captured by the listeners. Each play/stop toggle button keeps its state only in its label text,
 * so the string it compares against must match the string it sets. Reverb and EQ changes are not
 * sent through Sounds but as local broadcasts carrying SoundService.ACTION_CONFIG, keyed by the
 * sound name.
 */
package com.pelbenex.traincontroller

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelbenex.traincontroller.databinding.ActivitySoundTestBinding
import timber.log.Timber

class SoundTestActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySoundTestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySoundTestBinding.inflate( layoutInflater )

        setContentView(binding.root)

        val shortSound = Sounds.get(Sounds.Scheme.Steam, "Bell1")
        val pitchSound = Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ThrottleLoop)
        val volumeSound = Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.ThrottleLoop)
        val reverbSound = Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.WhistleLong)

        val maxInstances = 5
        // Voice index used by the next short-sound press; it stays within 1..maxInstances so
        // several copies of the same sound can overlap.
        var voice = 1

        binding.buttonShort.setOnClickListener {
            val looping = binding.checkLoopShort.isChecked

            Sounds.playSound(shortSound, looping, false, voice)

            // Cycle through the sound instances, wrapping back to the first one
            if (++voice > maxInstances)
                voice = 1
        }

        binding.buttonStopShort.setOnClickListener {
            // Any voice from 1 to maxInstances may have been started, so every one of them is
            // stopped.
            for (v in 1..maxInstances)
                Sounds.stopSound(shortSound, false, v)
        }

        binding.checkLoopShort.setOnCheckedChangeListener { _, state ->
            Sounds.setLooping(shortSound, state)
        }

        binding.buttonLong.setOnClickListener {
            val looping = binding.checkLoopLong.isChecked
            // The same literal path is used for play, stop and looping, so all three must change
            // together or they will address different sounds.
            Sounds.playSound("sounds/diesel/PM_01_2.wav", looping, true)
        }

        binding.buttonStopLong.setOnClickListener {
            Sounds.stopSound("sounds/diesel/PM_01_2.wav", true)
        }

        binding.checkLoopLong.setOnCheckedChangeListener { _, state ->
            Sounds.setLooping("sounds/diesel/PM_01_2.wav", state)
        }

        binding.buttonPitch.setOnClickListener {
            if (binding.buttonPitch.text == "Pitch") {
                binding.buttonPitch.text = "Stop"
                Sounds.playSound(pitchSound, true)
            }
            else {
                binding.buttonPitch.text = "Pitch"
                Sounds.stopSound(pitchSound)
            }
        }

        binding.seekbarPitch.onProgressChanged { seekBar, progress, fromUser ->
            Timber.i("this is $this")
            // Half of the bar's maximum maps to 1.0; with a max of 100, a progress of 25 gives 0.5
            // and 100 gives 2.0.
            val pitch = (progress / (seekBar.max/2.0f))
            Sounds.setPitch(pitchSound, pitch)
        }

        binding.buttonVolume.setOnClickListener {
            if (binding.buttonVolume.text == "Volume") {
                binding.buttonVolume.text = "Stop"
                Sounds.playSound(volumeSound, true)
            }
            else {
                binding.buttonVolume.text = "Volume"
                Sounds.stopSound(volumeSound)
            }
        }

        binding.seekbarVolume.onProgressChanged { seekBar, progress, fromUser ->
            val volume = (progress / 100f) * 2
            Sounds.setVolume(volumeSound, volume)
        }


        binding.buttonReverb.setOnClickListener {
            if (binding.buttonReverb.text == "Reverb") {
                binding.buttonReverb.text = "Stop"
                Sounds.playSound(reverbSound, true)
            }
            else {
                binding.buttonReverb.text = "Reverb"
                Sounds.stopSound(reverbSound)
            }
        }

        binding.seekbarMix.onProgressChanged { seekBar, progress, fromUser ->
            setReverbData(reverbSound!!, mix = progress / 100f)
        }

        binding.seekbarRoomsize.onProgressChanged { seekBar, progress, fromUser ->
            setReverbData(reverbSound!!, roomSize = progress / 100f)
        }

        // Each of the three EQ bars calls updateEQ, which rereads all three bars, so every
        // broadcast carries the full low/mid/high set.
        binding.seekbarLow.onProgressChanged { seekBar, progress, fromUser ->
            updateEQ(reverbSound!!)
        }

        binding.seekbarMid.onProgressChanged { seekBar, progress, fromUser ->
            updateEQ(reverbSound!!)
        }

        binding.seekbarHigh.onProgressChanged { seekBar, progress, fromUser ->
            updateEQ(reverbSound!!)
        }

        binding.buttonDiesel.setOnClickListener {
            if (binding.buttonDiesel.text == "Play Diesel") {
                // sequencerTest runs before sequencerPlay each time playback is started from this
                // button.
                Sounds.sequencerTest(Sounds.Scheme.Diesel)

                Sounds.sequencerPlay(Sounds.Scheme.Diesel)

                binding.buttonDiesel.text = "Stop Diesel"
            }
            else {
                Sounds.sequencerStop(Sounds.Scheme.Diesel)
                binding.buttonDiesel.text = "Play Diesel"
            }

        }

        binding.buttonSteam.setOnClickListener {
            if (binding.buttonSteam.text == "Play Steam") {
                Sounds.sequencerTest(Sounds.Scheme.Steam)

                Sounds.sequencerPlay(Sounds.Scheme.Steam)

                binding.buttonSteam.text = "Stop Steam"
            }
            else {
                Sounds.sequencerStop(Sounds.Scheme.Steam)
                binding.buttonSteam.text = "Play Steam"
            }

        }
    }

    /**
     * Builds one config broadcast for the named sound; any setting the caller leaves out is still
     * sent, as -1. A null path returns before anything is sent.
     */
    private fun setReverbData(path : String?,
                              wet : Float = -1f,
                              dry : Float = -1f,
                              mix : Float = -1f,
                              roomSize : Float = -1f
    ) {
        if (path == null)
            return

        val intent = Intent(SoundService.ACTION_CONFIG)

        intent.putExtra("Name", path)
        intent.putExtra("Reverb.Wet", wet)
        intent.putExtra("Reverb.Dry", dry)
        intent.putExtra("Reverb.WetDryMix", mix)
        intent.putExtra("Reverb.RoomSize", roomSize)

        // LocalBroadcastManager delivers only within this process, to receivers registered with it
        // for this action.
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
    }

    private fun updateEQ(path : String) {
        // Each bar's progress is divided by 100, so a progress of 75 becomes 0.75.
        val low = binding.seekbarLow.progress / 100f
        val mid = binding.seekbarMid.progress / 100f
        val high = binding.seekbarHigh.progress / 100f

        val intent = Intent(SoundService.ACTION_CONFIG)

        intent.putExtra("Name", path)
        intent.putExtra("EQ.Low", low)
        intent.putExtra("EQ.Mid", mid)
        intent.putExtra("EQ.High", high)

        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
    }

}
