/*
 * A LinearLayout row that edits one TrainLight of a Train, picked by the port key in the train's
 * lights map. Assigning train looks up the light and fills the name field, light button, seek bar
 * and type spinner from it. It also installs listeners that write user edits back into that light.
 * port and trainManager must be set before train, and binding must already be assigned by inflate,
 * because the train setter reads them straight away. The seek bar holds an offset from each type's
 * Min, which is added back when tracking stops, and setEnabled pushes the enabled state to every
 * child and reapplies the per-port tint.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.pelbenex.traincontroller.databinding.ViewLightBinding

import java.util.Timer

import timber.log.Timber

class LightView : LinearLayout {

    /**
     * Assigned only by inflate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding : ViewLightBinding

    /**
     * Key into train.lights, also used to choose the button image and tint; only "ACC1" to "ACC4"
     * get an image or colour.
     */
    var port : String? = null

    var trainManager : TrainManager? = null

    var train : Train? = null
    set(value) {
        field = value
        setupChildren()
    }

    var mTimer : Timer? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    private fun setupChildren() {

        // light is null when train, its lights map or the entry for port is missing; each later
        // use goes through safe calls or a null check.
        val light = train?.lights?.get(port)
        light?.manager = trainManager
        light?.train = train

        // set the name in the edit text
        if (port != null) {
            binding.editName.setText(light?.name, TextView.BufferType.EDITABLE)
        }

        // A port outside ACC1 to ACC4 leaves the button's current image unchanged.
        when(light?.port) {
            "ACC1" -> binding.buttonLight.setImageResource(R.drawable.button_light1_selector)
            "ACC2" -> binding.buttonLight.setImageResource(R.drawable.button_light2_selector)
            "ACC3" -> binding.buttonLight.setImageResource(R.drawable.button_light3_selector)
            "ACC4" -> binding.buttonLight.setImageResource(R.drawable.button_light4_selector)
        }

        // Initialize button state from light
        if (light != null && light.enabled) {
            // A disabled light does not copy its onoff into the button, so the button keeps its
            // previous selected state.
            binding.buttonLight.isSelected = light.onoff
        }

        binding.buttonLight.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Switch is one-shot from this side: a click always sets onoff to true and never
                // toggles the button, while every other type flips selected and mirrors it into
                // onoff.
                if (light?.type == "Switch") {
                    light.onoff = true
                } else {
                    v!!.isSelected = !v.isSelected
                    light?.onoff = v.isSelected
                }
            }
        })

        // seek bar min / max / progress are set again when a type is selected in the spinner

        when(light?.type) {
            "On/Off" -> {
                // Here max is the size of the type's range, and progress is the light's raw stored
                // value without subtracting Min. On/Off reads value, Ditch2 reads holdover, and
                // the rest read period.
                binding.seekValue.max = TrainLight.OnOff.Max.number - TrainLight.OnOff.Min.number
                binding.seekValue.progress = light.value
            }
            "Switch" -> {
                binding.seekValue.max = TrainLight.Switch.Max.number - TrainLight.Switch.Min.number
                binding.seekValue.progress = light.period
            }
            "Flash" -> {
                binding.seekValue.max = TrainLight.Flash.Max.number - TrainLight.Flash.Min.number
                binding.seekValue.progress = light.period
            }
            "Ditch1" -> {
                binding.seekValue.max = TrainLight.Ditch1.Max.number - TrainLight.Ditch1.Min.number
                binding.seekValue.progress = light.period
            }
            "Ditch2" -> {
                binding.seekValue.max = TrainLight.Ditch2.Max.number - TrainLight.Ditch2.Min.number
                binding.seekValue.progress = light.holdover
            }
        }
        binding.seekValue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // print writes to standard output, not to Timber.
                print("light intensity changed")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                print("started tracking light intensity")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                print("send new value to train")
                if (train != null) {
                    // Progress is an offset from the type's Min, so Min is added back; for
                    // example, with Min 200 a progress of 300 stores 500. An unrecognised type
                    // stores the raw progress, and nothing is stored while train is null.
                    var newPeriod = seekBar?.progress ?: 0
                    when(light?.type) {
                        "On/Off" -> newPeriod += TrainLight.OnOff.Min.number
                        "Switch" -> newPeriod += TrainLight.Switch.Min.number
                        "Flash" -> newPeriod += TrainLight.Flash.Min.number
                        "Ditch1" -> newPeriod += TrainLight.Ditch1.Min.number
                        "Ditch2" -> newPeriod += TrainLight.Ditch2.Min.number
                    }
                    // Every type, On/Off included, writes into period; Ditch2 writes the same
                    // number into holdover as well.
                    light?.period = newPeriod
                    if (light?.type == "Ditch2") {
                        light.holdover = newPeriod
                    }
                }
            }
        })

        fixColors()

        // Edit text action
        binding.editName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                Timber.i("onEditAction: $actionId, $event")

                // Only IME_NULL commits the name. Returning false lets the default editor handling
                // run too.
                if (actionId == EditorInfo.IME_NULL) {
                    if (light != null) light.name = v!!.text.toString()

                    // close the soft keyboard
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // toggleSoftInput flips visibility, so the keyboard is hidden only if it was
                    // showing.
                    imm.toggleSoftInput(0,0)
                }
                return false
            }
        })

        // ---------- Notes on the spinner -----------
        // @android:layout/simple_spinner_item - selected text view in collapsed spinner. Text view
        //                                       used to format the text in the collapsed spinner.
        // @android:layout/simple_spinner_dropdown_item - drop down selection view in drop down. The
        //                                                layout used to format the items in drop down list.
        // ArrayAdapter<String> is holding a list of simple text strings. The onItemSelected()
        // function in the selection listener takes the selected string and uses it to determine
        // the state of the Train Light.

        val lightTypes = arrayOf("On/Off", "Flash", "Ditch1", "Ditch2", "Switch")

        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, lightTypes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerType.adapter = adapter

        // set initial position in spinner based on light type.
        if (light != null) {
            // indexOf gives -1 when the light's type is not in lightTypes.
            var idx = lightTypes.indexOf(light.type)
            // The selection listener is attached only afterwards. Spinner reports its selection on
            // a later layout pass, so the initial type still reaches onItemSelected, which
            // rewrites the labels and the seek range.
            binding.spinnerType.setSelection(idx)
            // Goes through the overridden setEnabled below, so all children follow the light's
            // enabled flag.
            isEnabled = light.enabled
        }

        binding.spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(a: AdapterView<*>?, v: View?, position: Int, id: Long) {

                // toString on a null item gives "null", which falls through to the else branch.
                val type = a?.getItemAtPosition(position).toString()
                if (light != null) light.type = type

                // The button is re-enabled only when the row is enabled; the Ditch2 branch then
                // disables it again.
                if (isEnabled) {
                    binding.buttonLight.isEnabled = true
                }
                binding.seekValue.visibility = View.VISIBLE
                binding.textMinimum.visibility = View.VISIBLE
                binding.textMaximum.visibility = View.VISIBLE
                binding.textHint.visibility = View.VISIBLE
                when(type) {
                    "On/Off" -> {
                        binding.textMinimum.text = "Dim"
                        binding.textMaximum.text = "Bright"
                        binding.textHint.text = "Brightness"
                        // Unlike the other types, On/Off uses Max itself as the range and the raw
                        // period as progress, with no Min offset.
                        binding.seekValue.max = TrainLight.OnOff.Max.number
                        // For On/Off on ACC3 or ACC4 the slider and its labels are hidden, so
                        // those ports get no brightness control.
                        if (port == "ACC3" || port == "ACC4") {
                            binding.seekValue.visibility = View.INVISIBLE
                            binding.textMinimum.visibility = View.INVISIBLE
                            binding.textMaximum.visibility = View.INVISIBLE
                            binding.textHint.visibility = View.INVISIBLE
                        }
                        if (light != null) binding.seekValue.progress = light.period
                    }
                    "Switch" -> {
                        // The limits are divided by 1000.0 and shown with an "s" suffix; a limit
                        // of 500 displays as "0.5s".
                        binding.textMinimum.text = "${TrainLight.Switch.Min.number/1000.0}s"
                        binding.textMaximum.text = "${TrainLight.Switch.Max.number/1000.0}s"
                        binding.textHint.text = "Duration"
                        binding.seekValue.max = TrainLight.Switch.Max.number - TrainLight.Switch.Min.number
                        if (light != null) binding.seekValue.progress = light.period - TrainLight.Switch.Min.number
                    }
                    "Flash" -> {
                        binding.textMinimum.text = "${TrainLight.Flash.Min.number/1000.0}s"
                        binding.textMaximum.text = "${TrainLight.Flash.Max.number/1000.0}s"
                        binding.textHint.text = "Period"
                        binding.seekValue.max = TrainLight.Flash.Max.number - TrainLight.Flash.Min.number
                        if (light != null) binding.seekValue.progress = light.period - TrainLight.Flash.Min.number
                    }
                    "Ditch1" -> {
                        binding.textMinimum.text = "${TrainLight.Ditch1.Min.number/1000.0}s"
                        binding.textMaximum.text = "${TrainLight.Ditch1.Max.number/1000.0}s"
                        binding.textHint.text = "Period"
                        binding.seekValue.max = TrainLight.Ditch1.Max.number - TrainLight.Ditch1.Min.number
                        if (light != null) binding.seekValue.progress = light.period - TrainLight.Ditch1.Min.number
                    }
                    "Ditch2" -> {
                        binding.textMinimum.text = "${TrainLight.Ditch2.Min.number/1000.0}s"
                        binding.textMaximum.text = "${TrainLight.Ditch2.Max.number/1000.0}s"
                        binding.textHint.text = "Holdover"
                        binding.seekValue.max = TrainLight.Ditch2.Max.number - TrainLight.Ditch2.Min.number
                        // The Ditch2 slider starts from period, not holdover, even though its
                        // label reads "Holdover".
                        if (light != null) binding.seekValue.progress = light.period - TrainLight.Ditch2.Min.number
                        binding.buttonLight.isEnabled = false
                    }
                    else -> {
                        binding.textMinimum.text = "Min"
                        binding.textMaximum.text = "Max"
                    }
                }
            }
            override fun onNothingSelected(a: AdapterView<*>?) {
                Timber.i("nothing selected")
            }
        }
    }

    /**
     * Returns the last light in iteration order whose type equals type, or null when none matches
     * or train has no lights.
     */
    private fun getLight(type: String) : TrainLight? {

        var theLight : TrainLight? = null
        train?.lights?.forEach { (_, light) ->
            if (light?.type == type) theLight = light
        }
        return theLight
    }

    private fun fixColors() {
        // API 21 and above tints through ColorStateList; older versions apply a colour filter to
        // the drawables instead. With an unknown port, the newer path changes nothing, while the
        // older path applies colour 0 with SRC_IN.
        if (Build.VERSION.SDK_INT >= 21) {
            var color : ColorStateList? = null
            when(port) {
                "ACC1" -> color = resources.getColorStateList(R.color.colorACC1)
                "ACC2" -> color = resources.getColorStateList(R.color.colorACC2)
                "ACC3" -> color = resources.getColorStateList(R.color.colorACC3)
                "ACC4" -> color = resources.getColorStateList(R.color.colorACC4)
            }
            if (color != null) {
                binding.seekValue.progressTintList = color
                binding.seekValue.thumbTintList = color
                if (Build.VERSION.SDK_INT >= 23) {
                    // foregroundTintList on View exists only from API 23.
                    binding.spinnerType.foregroundTintList = color
                }
            }
        } else {
            var color = 0
            when(port) {
                "ACC1" -> color = resources.getColor(R.color.colorACC1)
                "ACC2" -> color = resources.getColor(R.color.colorACC2)
                "ACC3" -> color = resources.getColor(R.color.colorACC3)
                "ACC4" -> color = resources.getColor(R.color.colorACC4)
            }
            binding.seekValue.thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            binding.seekValue.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Every child follows the row's state, and the button's activated state (separate from the
     * selected state used by the click handler) is refreshed from the light's onoff.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.seekValue.isEnabled = enabled
        binding.textMinimum.isEnabled = enabled
        binding.textHint.isEnabled = enabled
        binding.textMaximum.isEnabled = enabled
        binding.editName.isEnabled = enabled
        binding.spinnerType.isEnabled = enabled
        binding.buttonLight.isEnabled = enabled

        // set the onoff state from light
        val light = train?.lights?.get(port)
        if (light != null) binding.buttonLight.isActivated = light.onoff

        fixColors()

    }
    companion object {
        /**
         * The layout root is itself a LightView. It receives its binding here, before the caller
         * sets port and train.
         */
        fun inflate(parent: ViewGroup): LightView {
            val binding = ViewLightBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            binding.root.binding = binding
            return binding.root
        }
    }
}
