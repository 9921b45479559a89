/*
 * Runs the control screen for one train: it binds the throttle seek bar and the buttons to a
 * Train, sends speed and light changes through TrainManager, and drives engine, bell, whistle and
 * ambient sounds through Sounds. In onStart a java.util.Timer starts reading the seek bar every
 * TimerInterval ms; each time it sets the target speed, passes each new next speed to the manager
 * and refreshes the throttle sound, and onStop cancels that timer and the random-sound timer.
 * Clips are chained by local broadcasts: SoundService.ACTION_DONE tagged with this train's id
 * re-enters updateThrottleSound with fromEOF true to queue the next clip, and a self-sent
 * NextSound broadcast re-arms the random ambient sound timer. The fields lastIndexPlayed,
 * lastMinorPlayed and lastSpeedPlayed record the last queued clip and are shared by the timer
 * thread and the main thread. newInstance must set train before onCreate, or no receiver is
 * registered.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelbenex.traincontroller.databinding.FragmentControlBinding
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import timber.log.Timber

/**
 * Fragment with the train controls: throttle, lights, bell, whistles and engine sounds.
 */
class ControlFragment : Fragment() {

    /**
     * Host activity stored in onAttach and cleared in onDetach; the panel buttons call it through
     * ?. so a click after detach does nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Becomes true once per touch after the seek listener has corrected one large jump, so later
     * jumps in the same drag are left as the user made them; touch start and stop reset it.
     */
    private var added: Boolean = false
    /**
     * Index of the last queued throttle clip: the rpm step for diesel, the integer speed for
     * steam. 0 means idle, and stopSpeedUpdates resets it to 0.
     */
    private var lastIndexPlayed = 0
    /**
     * Variant number of the last queued steam chuff clip; it cycles 1 to 4, and 0 means none has
     * been queued since idle.
     */
    private var lastMinorPlayed: Int = 0
    /**
     * Action string that postNextRandomSound sends and that initSoundListener adds to the
     * receiver's filter, so the random-sound chain goes back to the main thread.
     */
    private val NextSound = "NextSound"
    /**
     * Asset path of the random ambient clip that is playing now; null means the chain is stopped,
     * and the receiver re-arms the timer only while this is non-null.
     */
    private var randomSound: String? = null
    private var randomSoundDuration: Long = 0
    /**
     * One-shot timer for the next random sound; null means stopped, and a RandomSoundTask that
     * finds it null returns without playing anything.
     */
    private var randomSoundTimer: Timer? = null
    /**
     * Set only by newInstance, and only readable from outside the class.
     */
    var train: Train? = null
        private set
    companion object {

        /**
         * train and trainManager are stored as plain fields, not fragment arguments, so they exist
         * only on instances built here; onAttach later replaces trainManager with the host's.
         */
        fun newInstance(manager: TrainManager, train: Train): ControlFragment {
            val fragment: ControlFragment = ControlFragment()
            fragment.retainInstance = false
            fragment.trainManager = manager
            fragment.train = train
            return fragment
        }
    }

    /**
     * Both stay null while updates are stopped; startSpeedUpdates builds them and stopSpeedUpdates
     * clears them.
     */
    private var speedTask: TimerTask? = null
    private var speedTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after onAttach, so context is available; it registers the clip-end receiver for the
        // train that newInstance set.
        initSoundListener()
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        // Polling and sound updates run only while the fragment is started.
        startSpeedUpdates()
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
        stopSpeedUpdates()
        // The random ambient chain is also stopped, so no clip plays while the screen is hidden.
        stopRandomSounds()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.i("onCreateView")

        _binding = FragmentControlBinding.inflate(inflater, container, false)
        return binding.root

    }

    // This property is only valid between onCreateView and
    // onDestroyView.
    private var _binding: FragmentControlBinding? = null
    /**
     * Throws outside the view lifetime; the speed task reads binding.seekSpeed from its timer
     * thread, so onStop has to cancel that timer before onDestroyView clears _binding.
     */
    private val binding get() = _binding!!


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Everything on screen is built from the train's current state once the view exists.
        updateUI()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the end-of-clip receiver, so the next fragment for this train registers its own.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(doneReceiver) }
        train?.doneCallbackConnected = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
            // The host's manager replaces the one from newInstance; a host that returns null
            // throws here.
            trainManager = context.getTrainManager()!!
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun getTrain(fragment: ControlFragment): Train?
        fun showLightPanel()
        fun showSoundPanel()
        fun showTuningPanel()
        fun getTrainManager(): TrainManager?
    }

    /**
     * Handles two actions. ACTION_DONE carries the finished clip's owner in the "Tag" extra,
     * default 0, and only a tag equal to this train's id queues the next throttle clip. NextSound
     * re-arms the random-sound timer unless stopRandomSounds has already cleared randomSound.
     */
    private val doneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SoundService.ACTION_DONE) {
                val tag = intent.getIntExtra("Tag",0)
                Timber.i("on Action Done")
                train?.let {
                    if (tag == it.id) {
                        updateThrottleSound(it, true)
                    }
                }
            } else if (intent.action == NextSound) {
                if (randomSound != null)
                    startRandomSounds()
            }
        }
    }

    private fun initSoundListener() {
        train?.let {
            // The flag lives on the train, so the receiver is registered once per train even if
            // several fragments show it; onDestroy unregisters it and clears the flag. This runs
            // from onCreate, after onAttach; train must already be set by newInstance, otherwise
            // nothing is registered.
            if (!it.doneCallbackConnected && context != null) {
                // Both actions share one receiver, so a single unregister in onDestroy removes
                // both.
                val filter = IntentFilter()
                filter.addAction(SoundService.ACTION_DONE)
                filter.addAction(NextSound)
                context?.let { cxt ->
                    LocalBroadcastManager.getInstance(cxt).registerReceiver(doneReceiver, filter)
                }
                it.doneCallbackConnected = true
            }
        }
    }

    private fun initSeekBar() {
        binding.seekSpeed.setOnSeekBarChangeListener(seekListener)
        // The seek bar starts at the train's stored target speed; a progress change made from code
        // arrives at the listener with fromUser false, so only updateThrottleUI runs.
        binding.seekSpeed.progress = train!!.getTargetSpeedInt()
    }

    /**
     * Rebuilds the whole control panel from train state. It is called when the view is created, on
     * connect or disconnect of this train, and after power is toggled.
     */
    private fun updateUI() {
        train?.let {
            initSeekBar()
            binding.toggleConnected.isSelected = it.isConnected
            // Controls other than power and settings are drawn at half opacity while the train is
            // unpowered.
            val alpha = if (it.powered) 1.0f else 0.5f
            binding.buttonLightPanel.setOnClickListener(lightPanelListener)
            binding.buttonSoundPanel.setOnClickListener(soundPanelListener)
            val tuningBtn = binding.buttonTuningPanel
            tuningBtn.setOnClickListener(tuningPanelListener)
            // The tuning button shows only when the train has tuning data and tuning is enabled;
            // INVISIBLE keeps its space in the layout.
            if (it.tuning != null){
                if (it.tuningEnabled ){
                    tuningBtn.visibility = View.VISIBLE
                } else {
                    tuningBtn.visibility = View.INVISIBLE
                }
            } else {
                tuningBtn.visibility = View.INVISIBLE
            }

            // In the "ezapp" build flavor the light panel button is always hidden, whatever the
            // train state.
            if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                binding.buttonLightPanel.visibility = View.INVISIBLE
            }

            binding.buttonPower.setOnClickListener(powerListener)
            binding.toggleLight.setOnClickListener(lightListener)
            binding.buttonBell.setOnClickListener(bellListener)
            binding.buttonDirection.setOnClickListener(directionListener)
            binding.buttonWhistle1.setOnTouchListener(whistle1Listener)
            binding.buttonWhistle2.setOnTouchListener(whistle2Listener)
            binding.buttonStop.setOnClickListener(stopListener)
            binding.buttonSettings.setOnClickListener(settingsListener)

            var layout = binding.root.findViewById<RelativeLayout>(R.id.background)

            // Each of the three skins sets its own background and button selectors; a skin that
            // matches none of them keeps the drawables from the layout.
            if (it.skin == Train.Skin.Classic) {
                layout.setBackgroundResource(R.drawable.bg_main)
                var lightDrawable = resources.getDrawable(R.drawable.button_light_selector)
                binding.toggleLight.setImageDrawable(lightDrawable)

                var bellDrawable = resources.getDrawable(R.drawable.button_bell_selector)
                binding.buttonBell.setImageDrawable(bellDrawable)

                var whistleShortDrawable = resources.getDrawable(R.drawable.button_horn_short_selector)
                binding.buttonWhistle1.setImageDrawable(whistleShortDrawable)

                var whistleLongDrawable = resources.getDrawable(R.drawable.button_horn_long_selector)
                binding.buttonWhistle2.setImageDrawable(whistleLongDrawable)

                var directionDrawable = resources.getDrawable(R.drawable.button_direction_selector)
                binding.buttonDirection.setImageDrawable(directionDrawable)

                var stopDrawable = resources.getDrawable(R.drawable.button_stop_selector)
                binding.buttonStop.setImageDrawable(stopDrawable)

                var powerDrawable = resources.getDrawable(R.drawable.button_power_selector)
                binding.buttonPower.setImageDrawable(powerDrawable)

                var settingsDrawable = resources.getDrawable(R.drawable.button_settings_selector)
                binding.buttonSettings.setImageDrawable(settingsDrawable)
            } else if (it.skin == Train.Skin.Retro) {
                layout.setBackgroundResource(R.drawable.bg_retro_control)

                var lightDrawable = resources.getDrawable(R.drawable.button_retro_light_selector)
                binding.toggleLight.setImageDrawable(lightDrawable)

                var bellDrawable = resources.getDrawable(R.drawable.button_retro_bell_selector)
                binding.buttonBell.setImageDrawable(bellDrawable)

                var whistleShortDrawable = resources.getDrawable(R.drawable.button_retro_horn_short_selector)
                binding.buttonWhistle1.setImageDrawable(whistleShortDrawable)

                var whistleLongDrawable = resources.getDrawable(R.drawable.button_retro_horn_long_selector)
                binding.buttonWhistle2.setImageDrawable(whistleLongDrawable)

                var directionDrawable = resources.getDrawable(R.drawable.button_retro_direction_selector)
                binding.buttonDirection.setImageDrawable(directionDrawable)

                var stopDrawable = resources.getDrawable(R.drawable.button_retro_stop_selector)
                binding.buttonStop.setImageDrawable(stopDrawable)

                var powerDrawable = resources.getDrawable(R.drawable.button_retro_power_selector)
                binding.buttonPower.setImageDrawable(powerDrawable)

                var settingsDrawable = resources.getDrawable(R.drawable.button_retro_settings_selector)
                binding.buttonSettings.setImageDrawable(settingsDrawable)
            } else if (it.skin == Train.Skin.Steel) {
                layout.setBackgroundResource(R.drawable.bg_diesel_control)

                var lightDrawable = resources.getDrawable(R.drawable.diesel_button_light_selector)
                binding.toggleLight.setImageDrawable(lightDrawable)

                var bellDrawable = resources.getDrawable(R.drawable.diesel_button_bell_selector)
                binding.buttonBell.setImageDrawable(bellDrawable)

                var whistleShortDrawable = resources.getDrawable(R.drawable.diesel_button_horn_short_selector)
                binding.buttonWhistle1.setImageDrawable(whistleShortDrawable)

                var whistleLongDrawable = resources.getDrawable(R.drawable.diesel_button_horn_long_selector)
                binding.buttonWhistle2.setImageDrawable(whistleLongDrawable)

                var directionDrawable = resources.getDrawable(R.drawable.diesel_button_direction_selector)
                binding.buttonDirection.setImageDrawable(directionDrawable)

                var stopDrawable = resources.getDrawable(R.drawable.diesel_button_stop_selector)
                binding.buttonStop.setImageDrawable(stopDrawable)

                var powerDrawable = resources.getDrawable(R.drawable.diesel_button_power_selector)
                binding.buttonPower.setImageDrawable(powerDrawable)

                var settingsDrawable = resources.getDrawable(R.drawable.diesel_button_settings_selector)
                binding.buttonSettings.setImageDrawable(settingsDrawable)
            }
            binding.toggleLight.alpha = alpha
            binding.buttonBell.alpha = alpha
            binding.buttonWhistle1.alpha = alpha
            binding.buttonWhistle2.alpha = alpha
            binding.buttonDirection.alpha = alpha
            binding.buttonStop.alpha = alpha
            binding.seekSpeed.alpha = alpha

            // When connected, power and settings are always enabled and the other controls follow
            // powered; when disconnected, every control is disabled.
            if (it.isConnected) {
                binding.toggleLight.isEnabled = it.powered
                binding.buttonBell.isEnabled = it.powered
                binding.buttonWhistle1.isEnabled = it.powered
                binding.buttonWhistle2.isEnabled = it.powered
                binding.buttonDirection.isEnabled = it.powered
                binding.buttonStop.isEnabled = it.powered
                binding.seekSpeed.isEnabled = it.powered
                binding.buttonSettings.isEnabled = true
                binding.buttonPower.isEnabled = true
                binding.toggleLight.isSelected = it.light
                binding.buttonPower.isSelected = it.powered
                // A selected direction button means reverse.
                binding.buttonDirection.isSelected = !it.forward
            } else {
                binding.toggleLight.isEnabled = false
                binding.buttonBell.isEnabled = false
                binding.buttonWhistle1.isEnabled = false
                binding.buttonWhistle2.isEnabled = false
                binding.buttonDirection.isEnabled = false
                binding.buttonStop.isEnabled = false
                binding.seekSpeed.isEnabled = false
                binding.buttonSettings.isEnabled = false
                binding.buttonPower.isEnabled = false
            }

            // The top of the seek bar range is the train's top speed as a number.
            binding.seekSpeed.max = Train.Speeds.toNumber(it.topSpeed)
        }
    }

    /**
     * The power button can be used only while the throttle is at 0, so power cannot be cut with a
     * speed set.
     */
    private fun updateThrottleUI() {
        binding.buttonPower.isEnabled = binding.seekSpeed.progress == 0
    }

    /**
     * Posted to the main looper because the speed timer thread also calls this. The view check
     * makes a post that arrives after onDestroyView do nothing. Direction can change only while
     * powered and nearly stopped: a currentSpeed of -0.5 gives 0.5, which is below 1, so the
     * button is enabled.
     */
    private fun updateDirectionUI() {

        Handler(Looper.getMainLooper()).post {
            train?.let {
                view?.let { view ->
                    // UI is initialized
                    binding.buttonDirection.let { direction ->
                        val current = abs(it.currentSpeed)
                        val stopped: Boolean = current < 1.0f
                        direction.isEnabled = stopped && it.powered
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and the target and sends speed 0 to the manager at once, without waiting for
     * the next timer tick, then updates the throttle sound for the stop.
     */
    fun stopTrain() {
        binding.seekSpeed.progress = 0
        train?.let {
            it.setTargetSpeed(0, true)
            trainManager.setSpeed(train, 0)
        }
        updateThrottleSound(train)
    }

    /**
     * Sends the train's current light state to the manager again.
     */
    fun updateLights() {
        train?.let {
            trainManager.setLight(it, it.light)
        }
    }

    /**
     * The task is created once per start. On each run it copies the bar position into the target
     * speed and asks the train for the next speed toward it.
     */
    private fun startSpeedUpdates() {
        if (speedTask == null) {
            // timer restarted
            speedTask = object : TimerTask() {
                override
                fun run() {
                    // Read on the timer thread, which works only while the view exists.
                    var progress: Int = binding.seekSpeed.progress
                    train?.let {
                        it.setTargetSpeed(progress)
                    }
                    train?.let { train ->
                        train.getNextSpeed().let { nextSpeed ->
                            if (nextSpeed != Int.MAX_VALUE) {
                                // Int.MAX_VALUE from getNextSpeed means there is no speed to send;
                                // otherwise only a speed that differs from the one last sent is
                                // passed to the manager.
                                if (train.lastSpeed != nextSpeed) {
                                    trainManager.setSpeed(train, nextSpeed)
                                    updateDirectionUI()
                                    train.lastSpeed = nextSpeed
                                }
                            }
                        }
                        updateThrottleSound(train)
                    }
                }
            }
            // Runs only when a new task is built, that is once for each onStart that follows a
            // stop.
            updateSoundScheme()
        }
        if (speedTimer == null) {
            speedTimer = Timer()
            // First run with no delay, then every TimerInterval (300) ms.
            speedTimer?.schedule(speedTask, 0, TimerInterval.toLong())
        }
    }

    /**
     * Cancels and purges the timer. Resetting the clip trackers makes the next start treat the
     * train as idle, so the first nonzero speed goes through the start branch of the throttle
     * methods.
     */
    private fun stopSpeedUpdates() {
        speedTimer?.cancel()
        speedTimer?.purge()
        speedTimer = null
        speedTask = null
        lastSpeedPlayed = 0F
        lastIndexPlayed = 0
        lastMinorPlayed = 0
    }

    /**
     * Acts only when the train reports a changed sound scheme: it stops the other scheme's queue,
     * shuts down the train's sounds and, if powered, starts the ambient loop again.
     */
    private fun updateSoundScheme() {
        train?.let {
            if (it.soundSchemeChanged) {
                if (it.soundScheme === Sounds.Scheme.Diesel) {
                    Sounds.stopQueue("Steam")
                } else if (it.soundScheme === Sounds.Scheme.Steam) {
                    Sounds.stopQueue("Diesel")
                }
                it.shutdown()
                // shutdown stopped the throttle loop too.
                throttleSoundPlaying = false
                if (it.powered) {
                    val ambientLoop = it.getSound(Sounds.Theme.AmbientLoop)
                    ambientLoop?.let { ambientLoopKey ->
                        Sounds.playSound(ambientLoopKey, true)
                    }
                }
                updateThrottleSound(train)
            }
        }
    }

    /**
     * Diesel goes to updateThrottleSound2 and other schemes to the chuff sequencer. With throttle
     * sounds off, both the sequencer and the loop stop. Direction state is refreshed either way.
     * Synchronized: the speed timer thread and the end-of-clip receiver on the main thread both
     * call it, and it changes the sound state and the random sound timer.
     */
    @Synchronized
    private fun updateThrottleSound(train: Train?, fromEOF: Boolean = false) {
        train?.let {
            if (it.throttleSoundsEnabled) {
                // The diesel scheme takes the loop-and-pitch path; every other scheme takes the
                // chuff sequencer path.
                if (train.soundScheme === Sounds.Scheme.Diesel) {
                    updateThrottleSound2(train)
                } else {
                    updateSteamThrottle(train, fromEOF)
                }
            } else {
                Sounds.sequencerStop(train.soundScheme)
                val throttleSound = train.getSound(Sounds.Theme.ThrottleLoop)
                Sounds.stopSound(throttleSound)
                throttleSoundPlaying = false
            }
        }
        updateDirectionUI()
    }

    /**
     * True once the throttle loop has been started, so it is not restarted on every 300 ms tick.
     */
    var throttleSoundPlaying: Boolean = false
    /**
     * Last pitch sent to the loop; the pitch is sent again only when it changes.
     */
    var lastPitchSent: Float = 1.0F
    /**
     * Keeps one looping throttle sound whose pitch follows speed. With diesel it plays whenever
     * the train is powered, even at speed 0; with steam it plays only when speed is above 0.
     * Diesel pitch is 0.75 + 0.75 * speed / 100 (speed 40 gives 1.05); steam pitch is 0.5 + 2 *
     * speed / 100 (speed 40 gives 1.3).
     */
    private fun updateThrottleSound2(train: Train?) {
        train?.let {
            val currentSpeed = it.currentSpeed.toInt()
            val throttleSound = it.getSound(Sounds.Theme.ThrottleLoop)
            if (it.powered &&
                    ((currentSpeed > 0
                            && it.soundScheme === Sounds.Scheme.Steam) || it.soundScheme === Sounds.Scheme.Diesel)) {
                var newPitch: Float
                var repeatScalar: Float
                if (train.soundScheme === Sounds.Scheme.Diesel) {
                    repeatScalar = 0.75f
                    newPitch = 0.75f + (repeatScalar * currentSpeed) / 100.0f
                } else {
                    repeatScalar = 2.0f
                    newPitch = 0.5f + (repeatScalar * currentSpeed) / 100.0f
                }
                if (!throttleSoundPlaying) {
                    Sounds.playSound(throttleSound, true)
                    throttleSoundPlaying = true
                }

                if (newPitch != lastPitchSent) {
                    Sounds.setPitch(throttleSound, newPitch)
                    lastPitchSent = newPitch
                }

                var key: String? = null
                var soundName = if (train.soundScheme === Sounds.Scheme.Diesel) {
                    Sounds.DieselKeys.Prime_Mover.toString()
                } else {
                    Sounds.SteamKeys.Chuff.toString()
                }

                var volume = train.getSoundVolume(train.soundScheme, soundName)
                // The stored volume is a percentage, scaled to 0..1; a null volume throws here.
                var vol = volume!! / 100.0f

                Sounds.setVolume(throttleSound, vol)
                val step = 7
                // Integer division splits the speed range into 7 bands: a top speed of 100 gives
                // 100 / 7 = 14, so speed 40 is band 40 / 14 + 1 = 3 and speed 45 is band 4. The
                // top speed number must be at least 7, or the divisor is 0 and this throws.
                val rpmKey = (currentSpeed / (Train.Speeds.toNumber(train.topSpeed)/step)) + 1
                // The extra start and stop clips play only when the band moves by exactly one
                // across 3 and 4 or across 5 and 6; a jump from 3 to 5 plays neither.
                if (lastStepSoundPlayed == 3 && rpmKey == 4) {
                    key = "PM_PM2_Start.mp3"
                } else if (lastStepSoundPlayed == 4 && rpmKey == 3) {
                    key = "PM_PM2_Stop.mp3"
                }

                if (lastStepSoundPlayed == 5 && rpmKey == 6) {
                    key = "PM_PM3_Start.mp3"
                } else if (lastStepSoundPlayed == 6 && rpmKey == 5) {
                    key = "PM_PM3_Stop.mp3"
                }
                if (key != null) {
                    Sounds.playSound("sounds/diesel/" + key,
                            volume = vol)
                }
                // Kept for the next call so a band crossing can be detected.
                lastStepSoundPlayed = rpmKey

            } else {    // not powered, or steam at speed 0
                Sounds.stopSound(throttleSound)
                throttleSoundPlaying = false
            }
        }
    }

    /**
     * Period of the speed polling timer, in milliseconds.
     */
    private val TimerInterval = 300
    /**
     * Speed at the last queued clip; 0 marks idle, so the next nonzero speed starts the sequence
     * from the beginning.
     */
    private var lastSpeedPlayed = 0F

    /**
     * Builds the diesel engine sound from numbered clips in the sequencer, moving one rpm step per
     * finished clip. With a top speed of 100 the band width is 100 / 7 = 14 (integer), so speed
     * 30.0 gives step 30 / 14 + 1 = 3.
     */
    fun updateDieselThrottle(train: Train, fromEOF: Boolean = false) {
        var currentSpeed = train.currentSpeed
        var key: String = ""
        val rpmKey = (currentSpeed / (Train.Speeds.toNumber(train.topSpeed) / 7)).toInt() + 1

        // handle transition from 0 to first rev
        if (currentSpeed > 0.0F && lastSpeedPlayed == 0.0F) {
            val ambientLoop: String? = train.getSound(Sounds.Theme.AmbientLoop)
            ambientLoop?.let {
                Sounds.stopSound(it)
            }
            key = String.format("sounds/diesel/PM_01_%d.wav", 1)
            Timber.i("adding $key to sequencer")
            Sounds.sequencerAdd(train.soundScheme, key, train.id)
            Sounds.sequencerPlay(train.soundScheme)
            startRandomSounds()
            lastIndexPlayed = 1
            lastSpeedPlayed = currentSpeed
        } else if (currentSpeed < 0.0F || rpmKey == lastIndexPlayed){
            // handle return to idle
            if (currentSpeed == 0.0F && lastSpeedPlayed == 0.0F){
                stopRandomSounds()
                Sounds.sequencerStop(train.soundScheme)
                lastIndexPlayed = 0
                lastMinorPlayed = 0
                lastSpeedPlayed = currentSpeed
                if (train.powered) {
                    val ambientLoop: String? = train.getSound(Sounds.Theme.AmbientLoop)
                    ambientLoop?.let {
                        Sounds.playSound(it, true)
                    }
                }
            } else if (currentSpeed == 0.0F) {
                lastSpeedPlayed = currentSpeed
                lastIndexPlayed = 0
                lastMinorPlayed = 0
            }
        } else {
            // Steps one index toward the target for each finished clip. From index 1 with target
            // 3, one clip end queues PM_01_1-2.wav, and the next queues PM_01_2-3.wav and then the
            // steady PM_01_3.wav.
            if (fromEOF) { // only enqueue next sound at EOF
                val nextIndex: Int
                nextIndex = if (rpmKey < lastIndexPlayed) {
                    lastIndexPlayed - 1
                } else {
                    lastIndexPlayed + 1
                }
                key = String.format("sounds/diesel/PM_01_%d-%d.wav", lastIndexPlayed, nextIndex)
                Timber.i("adding $key to sequencer")
                Sounds.sequencerAdd(train.soundScheme, key, train.id)
                val reachedTarget: Boolean = rpmKey == nextIndex
                if (reachedTarget) {
                    // target step reached: also queue its steady sound
                    key = String.format("sounds/diesel/PM_01_%d.wav", rpmKey)
                    Timber.i("adding $key to sequencer")
                    Sounds.sequencerAdd(train.soundScheme, key, train.id)
                }
                var otherAudio: String? = null
                // The gear start and stop clips play outside the sequencer at a fixed volume of
                // 0.7, only when a step passes between 3 and 4 or between 5 and 6.
                if (lastIndexPlayed == 3 && nextIndex == 4) {
                    otherAudio = "PM_PM2_Start.mp3"
                } else if (lastIndexPlayed == 4 && nextIndex == 3) {
                    otherAudio = "PM_PM2_Stop.mp3"
                }

                if (lastIndexPlayed == 5 && nextIndex == 6) {
                    otherAudio = "PM_PM3_Start.mp3"
                } else if (lastIndexPlayed == 6 && nextIndex == 5) {
                    otherAudio = "PM_PM3_Stop.mp3"
                }
                if (otherAudio != null) {
                    Sounds.playSound("sounds/diesel/" + otherAudio,
                            volume = 0.7f)
                }
                lastIndexPlayed = nextIndex
                lastSpeedPlayed = currentSpeed
                Sounds.sequencerPlay(train.soundScheme)
            }
            // Reset on every call that reaches this branch, whether or not a clip was queued.
            lastMinorPlayed = 0
        }
    }

    /**
     * Chuff clip number used for any speed that has no entry in the train's chuffMap.
     */
    private val MaxChuff = 28
    fun updateSteamThrottle(train: Train, fromEOF: Boolean = false) {
        var currentSpeed = train.currentSpeed
        val soundScheme = train.soundScheme
        val currentSpeedInt: Int = currentSpeed.toInt()
        var pitch = 1.0
        // The chuff clip is looked up by integer speed. When there is no entry, the clip number is
        // MaxChuff and the pitch comes from where the speed sits between 28 and the top speed:
        // with top 100 and speed 64, 36 / 72 + 0.10 = 0.6.
        var chuffNumber: Int? = train.chuffMap[currentSpeedInt]
        if (chuffNumber == null) {
            chuffNumber = MaxChuff
            var numerator: Double = (currentSpeedInt - MaxChuff).toDouble()
            var denominator: Double = (Train.Speeds.toNumber(train.topSpeed) - MaxChuff).toDouble()
            pitch = numerator / denominator + 0.10
        }

        // Queues the next steam chuff clip, whose name has the chuff number zero-padded and a
        // variant that cycles 1 to 4. After variant 4 comes 1, so chuff 28 gives Chuff_28_1.wav.
        // The trackers are updated so the next call continues the cycle.
        var playChuff: () -> Unit = {
            var chuffNumberMinor= lastMinorPlayed + 1
            if (chuffNumberMinor > 4) {
                chuffNumberMinor = 1
            }
            if (chuffNumberMinor == 0) {
                chuffNumberMinor = 1
            }

            var key = String.format("sounds/steam/Chuff_%02d_%d.wav", chuffNumber, chuffNumberMinor)
            Timber.d("adding throttle sound to sequencer $key with pitch $pitch")
            Sounds.sequencerAdd(soundScheme, key, train.id, pitch = pitch)
            lastIndexPlayed = currentSpeedInt
            lastMinorPlayed = chuffNumberMinor
            lastSpeedPlayed = currentSpeed
        }

        // handle transition from 0 to first rev
        when {
            // First movement from idle queues a chuff, starts the sequencer and starts the random
            // sound chain. While moving, another chuff is queued only when a clip ends, so chuffs
            // follow clip length and not the 300 ms timer.
            currentSpeed > 0.0F && lastSpeedPlayed == 0.0F -> {
                playChuff()
                Sounds.sequencerPlay(Sounds.Scheme.Steam)
                startRandomSounds()
            }
            currentSpeed > 0.0F -> {
                if (fromEOF) {
                    playChuff()
                }
            }
            // On stopping from motion, the sequencer and random sounds stop and a single steam
            // release clip plays; lastSpeedPlayed becomes 0, so the next call takes the idle
            // branch.
            currentSpeed == 0.0F && lastSpeedPlayed > 0.0F -> {
                stopRandomSounds()
                Sounds.sequencerStop(train.soundScheme)
                var key = Sounds.get(Sounds.Scheme.Steam, "Steam Release 1")
                Sounds.playSound(key)
                lastSpeedPlayed = currentSpeed
            }
            currentSpeed == 0.0F -> {
                lastSpeedPlayed = currentSpeed
                lastIndexPlayed = 0
                lastMinorPlayed = 0
            }
        }
    }

    /**
     * Toggles the train's bell flag and starts the bell as a loop or stops it to match.
     */
    private val bellListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            train?.let {
                val bell = it.getSound(Sounds.Theme.Bell)
                it.bell = !it.bell
                if (it.bell) {
                    Sounds.playSound(bell, true)
                } else {
                    Sounds.stopSound(bell)
                }
                view.isSelected = it.bell
            }
        }
    }

    /**
     * Plays the light effect, flips the light flag, sends it to the manager and mirrors it on the
     * button.
     */
    private val lightListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            train?.let {
                Sounds.playSound(Sounds.SFX.Light)
                it.light = !it.light
                trainManager.setLight(it, it.light)
                view.isSelected = it.light
            }
        }
    }

    /**
     * Inclusive at both ends because Math.random is in [0, 1): randomInt(10, 30) returns one of
     * the 21 values from 10 to 30.
     */
    fun randomInt(min: Int, max: Int): Int {
        return ((Math.random() * (max - min + 1)) + min).toInt()
    }

    /**
     * Always builds a new Timer, because a cancelled java.util.Timer cannot schedule again. It
     * arms one RandomSoundTask after a random 10 to 30 seconds.
     */
    @Synchronized
    fun startRandomSounds() {
        randomSoundTimer?.let {
            it.cancel()
            it.purge()
            randomSoundTimer = null
        }
        if (randomSoundTimer == null) {
            randomSoundTimer = Timer()
        }
        randomSoundDuration = 1000L * randomInt(10, 30 )
        randomSoundTimer?.schedule(RandomSoundTask(), randomSoundDuration)
    }

    /**
     * Sends NextSound so the receiver re-arms the timer on the main thread; with no context the
     * chain ends here.
     */
    fun postNextRandomSound() {
        context?.let {
            val intent = Intent(NextSound)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Each run replaces the current random clip with one picked from the scheme's list, plays it,
     * and sends NextSound so another run is armed.
     */
    inner class RandomSoundTask(): TimerTask() {
        override fun run() {
            // Runs on the timer thread: stopRandomSounds on the main thread waits for it, and a
            // stop that came first leaves no timer, so the stopped chain is not restarted.
            synchronized(this@ControlFragment) {
                if (randomSoundTimer == null) return
                Timber.i("choosing another random sound")

                // Only diesel and steam have candidate clips; for any other scheme randomSound
                // keeps its previous value.
                val diesel = listOf<String>("PM_RadiatorFan1.mp3", "PMS_AirCompressor1.mp3", "PMS_PoppetValve1.mp3")
                val steam = listOf<String>( "STM_01_SnifterValve1.mp3", "STM_01_AirPump_Loop.wav")
                if (randomSound != null) {
                    Sounds.stopSound(randomSound!!)
                }
                train?.let {
                    if (it.soundScheme == Sounds.Scheme.Diesel) {
                        var index = randomInt(0, diesel.size-1)
                        randomSound = "sounds/diesel/" + diesel[index]
                    }
                    else if (it.soundScheme == Sounds.Scheme.Steam) {
                        var index = randomInt(0, steam.size-1)
                        randomSound = "sounds/steam/" + steam[index]
                    }
                }

                var soundName = if (train?.soundScheme === Sounds.Scheme.Diesel) {
                    Sounds.DieselKeys.Prime_Mover.toString()
                } else {
                    Sounds.SteamKeys.Chuff.toString()
                }
                // The random clip uses the volume of the scheme's throttle sound (Prime_Mover or
                // Chuff); a null volume throws.
                var volume: Int? = train?.getSoundVolume(train?.soundScheme!!, soundName)


                var vol = volume!! / 100.0f
                if (randomSound != null) {
                    Sounds.playSound(randomSound!!, volume = vol)
                }
                postNextRandomSound()
            }
        }

        override fun cancel(): Boolean {
            return super.cancel()
        }
    }

    /**
     * Clearing randomSound stops the receiver from re-arming the timer, and clearing the timer
     * makes any task that is already waiting return without playing.
     */
    @Synchronized
    fun stopRandomSounds() {
        randomSound?.let {
            Sounds.stopSound(it)
            randomSound = null
        }
        randomSoundTimer?.let {
            it.cancel()
            it.purge()
            randomSoundTimer = null
        }
    }

    /**
     * rpm band from the last updateThrottleSound2 call, used to detect crossings between bands 3
     * and 4 or 5 and 6.
     */
    var lastStepSoundPlayed: Int = 0
    /**
     * Maps speed on a fixed 0 to 100 scale to 8 diesel or 27 steam steps: steam speed 50 gives 50
     * / (100 / 27) = 13.5, so step 14. At the same step the next variant is queued. At a new step
     * a steam clip is queued with the current variant and the sequencer starts when coming from
     * idle. String.format ignores the second argument for the one-placeholder diesel pattern.
     */
    fun updateThrottleSound3(train: Train?) {
        train?.let {
            it.currentSpeed.let { speed ->
                if (speed == 0.0F) {
                    if (lastIndexPlayed != 0) {
                        Sounds.sequencerStop(train.soundScheme)
                        lastIndexPlayed = 0
                    }
                } else {
                    val throttleSteps = if (train.soundScheme === Sounds.Scheme.Diesel) 8 else 27
                    val key = if (train.soundScheme === Sounds.Scheme.Diesel) "sounds/diesel/PM_01_%d.wav" else "sounds/steam/Chuff_%02d_%d.wav"
                    val rpmKey = (speed / (100.0f / throttleSteps)).toInt() + 1

                    if (rpmKey == lastIndexPlayed) {
                        var chuffNumberMinor = lastMinorPlayed + 1
                        if (chuffNumberMinor > 4) {
                            chuffNumberMinor = 1
                        }
                        val myKey = key.format(rpmKey, chuffNumberMinor)
                        Timber.d("adding throttle sound to sequencer %s", myKey)
                        Sounds.sequencerAdd(train.soundScheme, myKey, train.id)
                        lastMinorPlayed = chuffNumberMinor
                    } else if (rpmKey != lastIndexPlayed) {
                        var myKey: String? = null
                        if (train.soundScheme === Sounds.Scheme.Diesel) {

                        } else if (train.soundScheme === Sounds.Scheme.Steam) {
                            var chuffNumberMinor = if (lastMinorPlayed == 0) 1 else lastMinorPlayed
                            myKey = key.format(rpmKey, chuffNumberMinor)
                            lastMinorPlayed = chuffNumberMinor
                        }
                        if (myKey != null) {
                            Timber.d("adding throttle sound to sequencer %s", myKey)
                            Sounds.sequencerAdd(train.soundScheme, myKey, train.id)
                        }
                        if (lastIndexPlayed == 0) {
                            Sounds.sequencerPlay(train.soundScheme)
                        }
                        lastIndexPlayed = rpmKey
                    }
                }
            }
        }
    }

    /**
     * Refreshes the screen only when the connected id is this train's; a null id is ignored.
     */
    fun didConnect(id: Int?) {
        train?.let {
            val tid = it.id
            id?.let {
                if (id == tid) {
                    updateUI()
                }
            }
        }
    }

    fun didDisconnect(id: Int?) {
        train?.let {
            val tid = it.id
            id?.let {
                if (id == tid) {
                    updateUI()
                }
            }
        }
    }

    /**
     * Turning power on plays the power-on sound and the ambient loop. Turning it off zeroes the
     * throttle through stopTrain, stops the ambient loop and the sequencer, and plays the
     * power-off sound. In both cases the random sounds stop and updateUI enables or disables the
     * controls for the new state.
     */
    private val powerListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            train?.let {
                val powerOn = it.getSound(Sounds.Theme.PowerOn)
                val powerOff = it.getSound(Sounds.Theme.PowerOff)

                it.powered = !it.powered
                if (it.powered) {
                    Sounds.stopSound(powerOff)
                    Sounds.playSound(powerOn)

                    val ambientLoop = it.getSound(Sounds.Theme.AmbientLoop)
                    ambientLoop?.let { ambientLoopKey ->
                        Sounds.playSound(ambientLoopKey, true)
                    }
                } else {
                    stopTrain()
                    val ambientLoop = it.getSound(Sounds.Theme.AmbientLoop)
                    ambientLoop?.let { ambientLoopKey ->
                        Sounds.stopSound(ambientLoopKey)
                    }
                    Sounds.sequencerStop(it.soundScheme)
                    Sounds.stopSound(powerOn)
                    Sounds.playSound(powerOff)
                }
                stopRandomSounds()
                Handler().postDelayed(PowerListenerRunnable(this) , 2700)
                view.isSelected = it.powered
                updateUI()
            }
        }
    }

    /**
     * Passed as the fourth argument to playSound on each press and cycles through 1 to 5.
     */
    private var whistle1Instance = 1
    private val whistle1Listener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            train?.let {
                val whistle_1 = it.getSound(Sounds.Theme.WhistleShort)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Sounds.playSound(whistle_1, false, false, whistle1Instance)
                    whistle1Instance += 1
                    if (whistle1Instance > 5) {
                        whistle1Instance = 1
                    }
                }
            }
            // Returning false lets the button handle the touch itself.
            return false
        }
    }

    /**
     * A second finger down, with two pointers in total, turns on the ditch lights instead of
     * sounding the long whistle. Lifting or cancelling the gesture stops the whistle, with the
     * delayed stop for steam, and turns the ditch lights off. Returning true keeps the rest of the
     * gesture coming to this listener.
     */
    private val whistle2Listener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            Timber.i("onLongWhistleTouch: Event: " + event.toString())
            train?.let {
                val whistle_2 = it.getSound(Sounds.Theme.WhistleLong)
                when (event.actionMasked) {
                    MotionEvent.ACTION_POINTER_DOWN,
                    MotionEvent.ACTION_DOWN -> {
                        if (event.pointerCount == 2) {
                            startDitch()
                        } else {
                            Sounds.playSound(whistle_2, false, true, 0, 1f, true)
                        }
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL-> {
                        var delay = it.soundScheme === Sounds.Scheme.Steam
                        Sounds.stopSound(whistle_2, true, 0, delay)
                        stopDitch()
                    }
                    else -> {}
                }
                return true
            }
            return false
        }
    }

    private val lightPanelListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            mListener?.showLightPanel()
        }
    }

    private val soundPanelListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            mListener?.showSoundPanel()
        }
    }

    private val tuningPanelListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            mListener?.showTuningPanel()
        }
    }

    /**
     * Plays the direction effect, flips forward, reports the change through setLight and shows
     * reverse as the selected state.
     */
    private val directionListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            Sounds.playSound(Sounds.SFX.Direction)
            train?.let {
                it.forward = !it.forward
                trainManager.setLight(it, it.light)
                view.isSelected = !it.forward
            }

        }
    }

    private val stopListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            stopTrain()
        }
    }

    /**
     * Opens the train's settings screen, using the train id both as the extra and as the request
     * code.
     */
    private val settingsListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            train?.let {
                val trainId = it.id
                val intent = Intent(context, TrainSettingsActivity::class.java)
                intent.putExtra(Train.TRAIN_ID, trainId)
                startActivityForResult(intent, trainId)
            }
        }
    }

    /**
     * Seek bar value at touch start or at the last accepted move; the listener measures jumps from
     * it.
     */
    private var originalProgress = 0
    private val Delta = 1
    private val Step = 1

    /**
     * The first jump larger than Delta in a touch is replaced by one Step from originalProgress,
     * or by train.firstSpeedStep when starting from 0. Starting at 10 with a first event at 15,
     * the bar is set to 11. Moves within Delta simply update originalProgress.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                if (Math.abs(progress - originalProgress) > Delta) {
                    if (!added) {
                        if (progress < originalProgress) {
                            originalProgress -= Step
                        } else {
                            if (originalProgress == 0 && train != null) {
                                originalProgress += train!!.firstSpeedStep
                            } else {
                                originalProgress += Step
                            }
                        }
                        Timber.i("new progress: %s",originalProgress)
                        seekBar.progress = originalProgress

                        added = true
                    }
                } else {
                    originalProgress = progress
                }
            }
            updateThrottleUI()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            originalProgress = seekBar.progress
            added = false

            updateThrottleUI()

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            added = false

            updateThrottleUI()
        }
    }


    /**
     * Set by newInstance and again by onAttach, before any listener or timer uses it.
     */
    private lateinit var trainManager: TrainManager

    /**
     * Needs one visible light of type Ditch1 and one of type Ditch2, and the last match of each
     * type wins. It connects both lights to this train and manager, then writes onoff only on the
     * Ditch1 light.
     */
    private fun startDitch() {
        train?.let {
            it.lights?.let { trainLights ->
                var ditchLight1: TrainLight? = null
                var ditchLight2: TrainLight? = null
                // Get each visible ditch light from the train
                for (trainLight in trainLights.values) {
                    if (trainLight?.type == "Ditch1") {
                        if (trainLight != null && trainLight.visible) {
                            ditchLight1 = trainLight
                        }
                    }
                    else if (trainLight?.type == "Ditch2") {
                        if (trainLight != null && trainLight.visible) {
                            ditchLight2 = trainLight
                        }
                    }
                }
                if (ditchLight1 != null && ditchLight2 != null) {
                    // Turn on the light
                    ditchLight1.train = train
                    ditchLight1.manager = trainManager
                    ditchLight2.train = train
                    ditchLight2.manager = trainManager
                    ditchLight1.onoff = true
                }
           }
        }
    }

    /**
     * Finds the two ditch lights by type, without checking visibility, connects both and writes
     * onoff false only on the Ditch1 light.
     */
    private fun stopDitch() {
        train?.let {
            it.lights?.let { trainLights ->
                var ditchLight1: TrainLight? = null
                var ditchLight2: TrainLight? = null
                // Get the light to stop by type
                for (trainLight in trainLights.values) {
                    if (trainLight?.type == "Ditch1") {
                        ditchLight1 = trainLight
                    }
                    else if (trainLight?.type == "Ditch2") {
                        ditchLight2 = trainLight
                    }
                }
                if (ditchLight1 != null && ditchLight2 != null) {
                    // Turn off the light
                    ditchLight1.train = train
                    ditchLight1.manager = trainManager
                    ditchLight2.train = train
                    ditchLight2.manager = trainManager
                    ditchLight1.onoff = false
                }
            }
        }
    }

}
class PowerListenerRunnable(private val listener:View.OnClickListener) : Runnable  {
    override fun run() {
    }
}
