/*
 * Shows and edits one train's settings as a preference screen, copying each change onto the Train
 * passed to newInstance. onCreate inflates the preferences and calls updateUI, which loads values
 * from the train and attaches one shared change listener. That listener converts each new value,
 * updates the summary and the train, and sends name and tuning changes through the bound
 * TrainManager service. onStart binds that service and registers a local broadcast receiver, and
 * onStop saves the train and undoes both, so trainManager is non-null only between a service
 * connection and its disconnection. A confirmed name write is shown on screen and passed to the
 * host activity through OnFragmentInteractionListener.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.takisoft.preferencex.EditTextPreference
import com.takisoft.preferencex.PreferenceCategory
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.takisoft.preferencex.SwitchPreferenceCompat

/**
 * Preference screen showing the settings of a single train.
 * Use the [TrainSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TrainSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every call into it is
     * guarded by a null check, so changes made before the bind completes only update the local
     * Train.
     */
    private var trainManager: TrainManager? = null
    /**
     * Assigned only by newInstance, not stored in the fragment arguments, so a fragment the system
     * recreates from saved state starts with null and shows placeholder summaries.
     */
    private var train: Train? = null
    /**
     * The host activity, captured in onAttach and dropped in onDetach.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Kept in a field because updateUI may detach the chuff switch from its category; once
     * detached, findPreference no longer finds it, and this reference is what lets it be added
     * back when the scheme returns to steam.
     */
    private var chuffPreference: SwitchPreferenceCompat? = null

    /**
     * Preference keys; updateUI looks each one up in the inflated screen and the change listener
     * compares preference.key against them to pick a branch.
     */
    private val TrainName = "trainName"
    private val TopSpeed = "topSpeed"
    private val FirmwareVersion = "fwVersion"
    private val AppVersion = "appVersion"
    private val SoundScheme = "soundScheme"
    private val SkinScheme = "skinScheme"
    private val FirstSpeedStep = "firstSpeedStep"
    private val StartVoltageKey = "startVoltage"
    private val UpdatePeriodKey = "updatePeriod"
    private val DifferentialKey = "pidDifferential"
    private val DirectionSwap = "directionSwap"
    private val TuningEnabled = "tuningEnabled"
    private val ThrottleSoundsEnabled = "throttleSoundsEnabled"
    private val SetSpeedOnConnectEnabled = "setSpeedOnConnectEnabled"
    private val ChuffSync = "chuffSync"

    /**
     * The screen is inflated in onCreate, so nothing is added here.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflates first so the findPreference calls in setupSoundSettings and updateUI have
        // preferences to find.
        addPreferencesFromResource(R.xml.train_settings)
        setupSoundSettings()

        updateUI()
    }


    private fun setupSoundSettings() {
        // Changing the sound settings opens the sounds dialog for this train
        val soundPref = findPreference<Preference>("soundSettings")
        if (soundPref != null) {
            soundPref.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    // Returning false rejects the change, so the preference keeps no value of its
                    // own and acts only as a trigger that opens SoundsDialog with the train id
                    // both as an extra and as the request code; e.g. train 3 starts the dialog
                    // with request code 3. The train must be set by then, as train!! throws
                    // otherwise.
                    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                        val intent = Intent(activity, SoundsDialog::class.java)
                        intent.putExtra(Train.TRAIN_ID, train!!.id)
                        startActivityForResult(intent, train!!.id)
                        return false
                    }
                }
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is cast to the service's LocalBinder, which hands back the TrainManager
            // instance directly.
            val binder: TrainManager.LocalBinder = service as TrainManager.LocalBinder
            trainManager = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            trainManager = null
        }
    }

    override fun onStart() {
        super.onStart()
        val serviceIntent = Intent(activity, TrainManager::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
        // through mServiceConnection.
        activity?.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Listens only to local broadcasts for the five connection and characteristic actions;
        // this registration is paired with the unregisterReceiver in onStop.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            bluetoothReceiver, IntentFilter().apply {
                addAction(TrainManager.ACTION_CONNECTED)
                addAction(TrainManager.ACTION_DISCONNECTED)
                addAction(TrainManager.ACTION_READ_CHARACTERISTIC)
                addAction(TrainManager.ACTION_WRITE_CHARACTERISTIC)
                addAction(TrainManager.ACTION_CHANGE_CHARACTERISTIC)
            }
        )
    }

    override fun onStop() {
        super.onStop()
        // Persists whatever the listener wrote into the train during this visit, before the
        // service is unbound.
        if (train != null)
            train!!.saveState(requireContext())

        // Undoes onStart in reverse order: the receiver goes first, then the service binding.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(bluetoothReceiver)
        activity?.unbindService(mServiceConnection)
    }

    // Handles broadcast intents about BLE events.
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only a confirmed write of the name characteristic changes anything here; the other
        // registered actions leave the screen as it is.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                TrainManager.ACTION_CONNECTED -> {
                }
                TrainManager.ACTION_DISCONNECTED -> {
                }
                TrainManager.ACTION_WRITE_CHARACTERISTIC -> {
                    val chr: String? = intent.getStringExtra("Characteristic")
                    // A missing Value extra is treated as an empty name.
                    val value: String = intent.getStringExtra("Value")?:""
                    if (chr == TrainManager.TrainName) {
                        // Train name has changed
                        val pref = findPreference<EditTextPreference>(TrainName)
                        if (pref != null) {
                            pref.summary = value
                        }
                        pref?.text = value
                        if (train != null)
                            train!!.name = value
                        // inform the main application
                        if (mListener != null) {
                            // Passes the confirmed name to the host activity.
                            mListener!!.onFragmentInteraction(value)
                        }

                    }
                }
                TrainManager.ACTION_READ_CHARACTERISTIC -> {
                    val chr: String? = intent.getStringExtra("Characteristic")
                    if (chr == TrainManager.TrainName) {
                    // Train name has been read
                    } else if (chr == TrainManager.TrainFirmwareVersion) {
                    // FW version has been read
                    }
                }
            }
        }
    }

    /**
     * Resets the train's tuning to the preset of its sound scheme: diesel gets start voltage 6,
     * update period 10 and differential 0.235; steam gets 0, 10 and 0.0. Other schemes, and trains
     * without a tuning, keep their values. Only the Train changes; nothing is sent to the train
     * here and the caller refreshes the screen.
     */
    private fun updateTunings() {
        if (train != null) {
            if (train!!.tuning == null) {
                return
            }
            when (train!!.soundScheme) {
                Sounds.Scheme.Diesel -> {
                    train!!.tuning!!.start_volts = 6
                    train!!.tuning!!.update_period_ms = 10
                    train!!.tuning!!.k_d = 0.235f
                }
                Sounds.Scheme.Steam -> {
                    train!!.tuning!!.start_volts = 0
                    train!!.tuning!!.update_period_ms = 10
                    train!!.tuning!!.k_d = 0.0f
                }
                else -> {
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws a RuntimeException when the host activity does not implement the callback, so
        // mListener is non-null while attached.
        if (activity is OnFragmentInteractionListener) {
            mListener = activity as OnFragmentInteractionListener
        } else {
            throw RuntimeException(requireActivity().toString()
                    + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Shared by all editable preferences. Returning true lets the preference store the new value
     * itself, which the switch branches do. The name and list branches return false; the list
     * branches instead set the list value themselves after normalising it through the matching
     * toValue, so what is stored is the form the converters produce.
     */
    private val preferenceListener: Preference.OnPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val key = preference.key

            if (key == TrainName) {
                // Setting name
                val newName = newValue as String
                // The name is only sent to the train through the service; the local Train and the
                // screen are updated when the write broadcast comes back.
                if (trainManager != null && train != null)
                    trainManager!!.setTrainName(train!!, newName)
            }
            else if (key == SoundScheme) {
                // Setting sound scheme
                val listValue = newValue as String
                // Maps the list string back to a scheme; scheme!! requires every entry of this
                // list to be recognised by fromValue.
                val scheme = Sounds.Scheme.fromValue(listValue)
                preference.setSummary(Sounds.Scheme.toString(scheme!!))
                if (train != null) {
                    // Only a real change marks soundSchemeChanged and resets the tuning presets;
                    // selecting the current scheme again just rewrites the summary and value.
                    if (train!!.soundScheme !== scheme) {
                        train!!.soundScheme = scheme
                        train!!.soundSchemeChanged = true

                        // Tune as appropriate to new scheme
                        updateTunings()
                        // Redraws the screen so the tuning summaries show the new presets and the
                        // chuff sync switch is shown or hidden for the new scheme.
                        updateUI()
                    }
                }
                val lp = preference as ListPreference

                // Set after updateUI, so the list ends on the chosen scheme even when the train is
                // null and updateUI wrote only a placeholder summary.
                lp.setValue(Sounds.Scheme.toValue(scheme))

            }    // The chuff sync preference has changed.
            else if (key == ChuffSync) {
                if (train != null) {
                    // Switch branches return true so the switch keeps its checked state; the train
                    // copy is saved in onStop.
                    train!!.chuffSync = newValue as Boolean
                }
                return true
            } else if (key == SkinScheme) {
                val listValue = newValue as String
                val skin: Train.Skin = Train.Skin.fromValue(listValue)
                preference.summary = Train.Skin.toString(skin)
                if (train != null) {
                    train!!.skin = skin
                }
                val lp = preference as ListPreference

                lp.value = Train.Skin.toValue(skin)
            } else if (key == TopSpeed) {
                // Setting top speed
                val listValue = newValue as String
                val speed: Train.Speeds = Train.Speeds.fromValue(listValue)
                preference.setSummary(Train.Speeds.toString(speed))
                if (train != null) {
                    train!!.topSpeed = speed
                }
                val lp = preference as ListPreference

                lp.value = Train.Speeds.toValue(speed)
            }
            else if (key == FirstSpeedStep) {
                // Setting first speed step
                val text = newValue as String
                // The entries must be decimal integers; e.g. "3" becomes 3 and is shown and stored
                // back as "3".
                val first_step = text.toInt()

                preference.setSummary(Integer.toString(first_step))
                if (train != null)
                    train!!.firstSpeedStep = first_step
                val lp = preference as ListPreference

                lp.value = Integer.toString(first_step)
            } else if (key == DirectionSwap) {
                if (train != null) {
                    train!!.directionSwap = newValue as Boolean
                }
                return true
            } else if (key == TuningEnabled) {
                if (train != null) {
                    train!!.tuningEnabled = newValue as Boolean
                }
                return true
            } else if (key == ThrottleSoundsEnabled) {
                if (train != null) {
                    train!!.throttleSoundsEnabled = newValue as Boolean
                }
                return true
            } else if (key == SetSpeedOnConnectEnabled) {
                if (train != null) {
                    train!!.setSpeedOnConnect = newValue as Boolean
                }
                return true
            } else if (key == StartVoltageKey) {
                val listValue = newValue as String
                // Converts the list string to the train's start voltage number; the summary and
                // stored value are both regenerated from that number.
                val startVoltage: Int = Train.StartVoltage.fromValue(listValue)
                preference.setSummary(Train.StartVoltage.toString(startVoltage))
                if (train != null) {
                    train!!.startVoltage = startVoltage
                }
                val lp = preference as ListPreference

                lp.value = Train.StartVoltage.toValue(startVoltage)
                if (trainManager != null && train != null)
                    // Start voltage, update period and differential changes are pushed to the
                    // train at once through setTrainTuning when the service is bound.
                    trainManager!!.setTrainTuning(train)
            } else if (key == UpdatePeriodKey) {
            val listValue = newValue as String
            val updatePeriod: Int = Train.UpdatePeriod.fromValue(listValue)
            preference.setSummary(Train.UpdatePeriod.toString(updatePeriod))
            if (train != null) {
                train!!.updatePeriod = updatePeriod
            }
            val lp = preference as ListPreference

            lp.value = Train.UpdatePeriod.toValue(updatePeriod)
            if (trainManager != null && train != null)
                trainManager!!.setTrainTuning(train)
        } else if (key == DifferentialKey) {
                val listValue = newValue as String
                val differential: Float = Train.Differential.fromValue(listValue)
                preference.setSummary(Train.Differential.toString(differential))
                // The differential lives in the train's tuning rather than on Train, so it is kept
                // only when a tuning exists, while the summary and list show the chosen value
                // either way.
                if (train != null) {
                    if (train!!.tuning != null) {
                        train!!.tuning!!.k_d = differential

                    }
                }
                val lp = preference as ListPreference

                lp.value = Train.Differential.toValue(differential)
                if (trainManager != null && train != null)
                    trainManager!!.setTrainTuning(train)
            }

            // Reached by the name, sound scheme, skin, top speed, first speed step and tuning list
            // branches, and by unknown keys, so none of them lets the preference save the raw new
            // value.
            return false
        }
    }

    /**
     * Loads every preference from the train, or placeholder summaries when it is null, and
     * attaches preferenceListener to each editable one. It also removes preferences that do not
     * apply: the tuning entries when the train has no tuning, the chuff switch unless the scheme
     * is steam, and the tuning switch in the ezapp flavor. Called from onCreate and after a sound
     * scheme change; removed preferences are no longer found on later calls and stay removed,
     * except the chuff switch held in chuffPreference.
     */
    private fun updateUI()
    {
        var pref = findPreference<EditTextPreference>(TrainName)
        if (pref != null) {
            pref.onPreferenceChangeListener = preferenceListener
            if (train != null) {
                pref.text = train!!.name
                pref.summary = train!!.name
            } else {
                pref.summary = "Name not set"
            }
        }

        var lp = findPreference<ListPreference>(
            SoundScheme
        )
        if (lp != null) {
            lp.onPreferenceChangeListener = preferenceListener
            if (train != null) {
                lp.value = Sounds.Scheme.toValue(train!!.soundScheme)
                lp.summary = Sounds.Scheme.toString(train!!.soundScheme)
            } else {
                lp.summary = "Scheme not set"
            }
        }

        // Looked up only once, while it is still in the screen.
        if (chuffPreference == null)
            chuffPreference = findPreference<SwitchPreferenceCompat>(
                    ChuffSync
            )
        if (chuffPreference != null) {
            chuffPreference!!.onPreferenceChangeListener = preferenceListener
            if (train != null) {
                chuffPreference!!.isChecked = train!!.chuffSync
            } else {
                chuffPreference!!.isChecked = false
            }
        }

        lp = findPreference<ListPreference>(
            SkinScheme
        )
        if (lp != null) {
            lp.onPreferenceChangeListener = preferenceListener
            if (train != null) {
                lp.value = Train.Skin.toValue(train!!.skin)
                lp.summary = Train.Skin.toString(train!!.skin)
            } else {
                lp.summary = "Scheme not set"
            }
        }

        var lb = findPreference<ListPreference>(TopSpeed)
        if (lb != null)
        {
            lb.onPreferenceChangeListener = preferenceListener
            if (train != null)
            {
                lb.value = Train.Speeds.toValue(train!!.topSpeed)
                lb.summary = Train.Speeds.toString(train!!.topSpeed)
            }
            else
            {
                lb.summary = "Not set"
            }
        }

        var ver = findPreference<Preference>(FirmwareVersion)
        if (ver != null) {
            // get version using currently-connected Train.
            if (train != null)
                // Shown with the firmware version's toString, read from the Train object rather
                // than the device.
                ver.summary = train!!.firmwareVersion.toString()
            else
                ver.summary = "Unknown"
        }

        ver = findPreference<Preference>(AppVersion)
        if (ver != null) {
            try {
                // Reads the installed package's versionName and versionCode, shown as "<name>,
                // build <code>"; any exception falls back to a fixed message.
                val pInfo: PackageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                ver.summary = pInfo.versionName + ", build " + pInfo.versionCode
            }
            catch (e:Exception)
            {
                ver.summary = "Could not read app version"
            }
        }

        //find the FirstSpeedStep ListBox
        var lsp = findPreference<ListPreference>(FirstSpeedStep)
        if (lsp != null) {
            // When the user changes the value, call the listener:
            lsp.onPreferenceChangeListener = preferenceListener
            if (train != null) {
                lsp.value = train!!.firstSpeedStep.toString()
                lsp.summary = train!!.firstSpeedStep.toString()
            } else {
                lsp.summary = "Not set"
            }
        }
        // find the Direction Swap setting
        var dir = findPreference<SwitchPreferenceCompat>(DirectionSwap)
        if (dir != null)
        {
            dir.onPreferenceChangeListener = preferenceListener
            if (train != null)
            {
                dir.isChecked = train!!.directionSwap
            }
            else
            {
                dir.isChecked = false
            }
        }
        // Throttle sounds
        var ts = findPreference<SwitchPreferenceCompat>(
            ThrottleSoundsEnabled
        )
        if (ts != null)
        {
            ts.onPreferenceChangeListener = preferenceListener
            if (train != null)
            {
                ts.isChecked = train!!.throttleSoundsEnabled
            }
            else
            {
                ts.isChecked = false
            }
        }
        // Set speed on connect
        var sc = findPreference<SwitchPreferenceCompat>(
            SetSpeedOnConnectEnabled
        )
        if (sc != null)
        {
            sc.onPreferenceChangeListener = preferenceListener
            if (train != null)
            {
                sc.isChecked = train!!.setSpeedOnConnect
            }
            else
            {
                sc.isChecked = false
            }
        }
        // Tuning enabled
        var pid = findPreference<SwitchPreferenceCompat>(
            TuningEnabled
        )

        var spk = findPreference<ListPreference>(
            StartVoltageKey
        )

        var upk = findPreference<ListPreference>(
            UpdatePeriodKey
        )

        var dk = findPreference<ListPreference>(
            DifferentialKey
        )

        // The tuning entries are removed only for a known train without a tuning; with no train
        // they stay and show "Not set".
        if (train != null && train!!.tuning == null)
        {
            // remove all tuning-related settings; the tuning switch sits in a category
            val ps = preferenceScreen
            if (pid != null) {
                // The switch is removed from its own parent category, while the other three are
                // removed through the screen itself, whose removePreference acts on its direct
                // children only.
                pid.parent?.removePreference(pid)
            }
            if (spk != null) {
                ps.removePreference(spk)
            }
            if (upk != null) {
                ps.removePreference(upk)
            }
            if (dk != null) {
                ps.removePreference(dk)
            }
        }
        else
        {
            if (pid != null) {
                // When the user changes the value, call the listener:
                pid.onPreferenceChangeListener = preferenceListener
                if (train != null) {
                    pid.isChecked = train!!.tuningEnabled
                } else {
                    pid.isChecked = false
                }
            }

            if (spk != null) {
                // When the user changes the value, call the listener:
                spk.onPreferenceChangeListener = preferenceListener
                if (train != null) {
                    spk.value = Train.StartVoltage.toValue(train!!.startVoltage)
                    spk.summary = Train.StartVoltage.toString(train!!.startVoltage)
                } else {
                    spk.summary = "Not set"
                }
            }

            if (upk != null) {
                // When the user changes the value, call the listener:
                upk.onPreferenceChangeListener = preferenceListener
                if (train != null) {
                    upk.value = Train.UpdatePeriod.toValue(train!!.updatePeriod)
                    upk.summary = Train.UpdatePeriod.toString(train!!.updatePeriod)
                } else {
                    upk.summary = "Not set"
                }
            }

            if (dk != null) {
                // When the user changes the value, call the listener:
                dk.onPreferenceChangeListener = preferenceListener
                if (train != null) {
                    // Unlike start voltage and update period, the differential is read from the
                    // tuning object itself.
                    if (train!!.tuning != null) {
                        dk.value = Train.Differential.toValue(train!!.tuning!!.k_d)
                        dk.summary = Train.Differential.toString(train!!.tuning!!.k_d)
                    } else {
                        dk.summary = "Not set"
                    }
                } else {
                    dk.summary = "Not set"
                }
            }
        }

        var loco = preferenceScreen.findPreference<PreferenceCategory>(
            "settings_loco")
        if (chuffPreference != null) {
            // Chuff sync is only shown for steam sound schemes
            if (train?.soundScheme != Sounds.Scheme.Steam) {
                if (loco != null) {
                    loco.removePreference(chuffPreference!!)
                }
            }
            else {
                if (loco != null) {
                    loco.addPreference(chuffPreference!!)
                }
            }
        }

        // In the ezapp flavor the tuning switch is taken out of the advanced category on every
        // call; the other tuning entries are left as they are.
        if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true) && pid != null) {
            // remove the tuning switch from the advanced settings
            var adv: PreferenceCategory? =
                preferenceScreen.findPreference<PreferenceCategory>("settings_advanced")
            adv?.removePreference(pid)
        }
    }

    /**
     * Implemented by the host activity, which onAttach requires; called with the new name once a
     * name write is confirmed.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(newName: String)
    }

    companion object {
        // This method is called to create an instance of this fragment. A reference to a train is
        // provided as an argument, so we can track what we're showing settings for.
        fun newInstance(train: Train?): TrainSettingsFragment {
            // The train is set directly on the new fragment rather than through arguments, so it
            // must be passed here before the fragment is shown.
            val fragment = TrainSettingsFragment()
            fragment.train = train
            return fragment
        }
    }
}
