/*
 * A dialog fragment that lets the user view and change the eight tuning values of one train and
 * pushes every change at once. The caller sets trainManager and train before showing it. initUI
 * fills each field from train.tuning, or from the TrainTuning defaults when none is set, and wires
 * a pair of plus/minus buttons per value. Each step, a reset to defaults or a typed value is
 * written straight into train.tuning, then saveToTrain hands the whole train to
 * trainManager.setTrainTuning. Typed text is applied only when its field loses focus, which
 * dismissKeyboard forces by clearing focus on every field.
 */
package com.pelbenex.traincontroller

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.pelbenex.traincontroller.databinding.DialogTuningBinding

import timber.log.Timber

import kotlin.math.max

class TuningDialog : AppCompatDialogFragment() {
    /**
     * Set by the caller before the dialog is shown. When it is null, changes still update the
     * fields and train.tuning, but saveToTrain sends nothing.
     */
    var trainManager: TrainManager? = null
    /**
     * The train being tuned, and the object every handler reads and writes. If it or its tuning is
     * null, the fields show defaults and edits change no stored value.
     */
    var train: Train? = null

    private var _binding: DialogTuningBinding? = null
    /**
     * Throws if it is read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogTuningBinding.inflate(inflater, container, false)
        // Window features must be requested before the dialog gets its content.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set transparent background
        // The window's own background is made transparent so only the layout's background is
        // drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        initUI(view)
    }

    private fun initUI(view: View) {
        // This runs before any focus listener is set on the first call. It runs again, with the
        // listeners in place, when the defaults button rebuilds the UI.
        binding.editStartVoltage.clearFocus()

        binding.buttonClose.setOnClickListener { dismiss() }

        binding.buttonDefaults.setOnClickListener {
            // Int defaults for the four byte-sized fields are narrowed with toByte. The four float
            // gains are assigned as they are.
            val target = TrainTuning.StartVolts.Default.value.toByte()
            train?.tuning?.apply { this.start_volts = target }

            val period = TrainTuning.UpdatePeriod.Default.value.toByte()
            train?.tuning?.apply { this.update_period_ms = period }

            val delay = TrainTuning.EmfDelay.Default.value.toByte()
            train?.tuning?.apply { this.bemf_delay_ms = delay }

            val pf = TrainTuning.PowerFactor.Default.value.toByte()
            train?.tuning?.apply { this.k_pf = pf }

            val kp = TrainTuning.Proportional.Default.value
            train?.tuning?.apply { this.k_p = kp}

            val ki = TrainTuning.Integral.Default.value
            train?.tuning?.apply { this.k_i = ki }

            val kd = TrainTuning.Differential.Default.value
            train?.tuning?.apply { this.k_d = kd }

            val kf = TrainTuning.FeedForward.Default.value
            train?.tuning?.apply { this.k_f = kf }

            // All eight defaults are written first, so one save sends the complete reset.
            saveToTrain()

            // Running initUI again rewrites every field's text from the new values. Each
            // setOn…Listener call replaces the listener set before, so handlers are not stacked.
            initUI(view)
        }

        // Clearing focus first applies a value still being typed.
        binding.buttonSave.setOnClickListener { dismissKeyboard(); saveToTrain() }

        // Start Volts
        binding.buttonAddStartVoltage.setOnClickListener {
            // The stored Byte is widened to Int so the step arithmetic is not done in bytes. The
            // default is used when there is no train or tuning.
            var volts = train?.tuning?.start_volts?.toInt() ?: TrainTuning.StartVolts.Default.value
            // The value steps up only while it is below Max. At or above Max it is written back
            // unchanged and still saved.
            if (volts < TrainTuning.StartVolts.Max.value)
                volts += TrainTuning.StartVolts.Step.value

            // toByte keeps only the low 8 bits, so the stored value is limited to -128..127, while
            // the text shows the Int value.
            train?.tuning?.apply { this.start_volts = volts.toByte() }
            binding.editStartVoltage.setText(volts.toString())
            // The text is set before focus is cleared. If this field was focused, onFocusChanged
            // then parses the new value instead of older typed text.
            dismissKeyboard()
            // Every click sends the whole train, not just the changed value.
            saveToTrain()
        }

        binding.buttonSubtractStartVoltage.setOnClickListener {
            var volts = train?.tuning?.start_volts?.toInt() ?: TrainTuning.StartVolts.Default.value
            // This mirrors the add handler. It steps down only while the value is above Min, and
            // the result is not clamped.
            if (volts > TrainTuning.StartVolts.Min.value)
                volts -= TrainTuning.StartVolts.Step.value

            train?.tuning?.apply { this.start_volts = volts.toByte() }
            binding.editStartVoltage.setText(volts.toString())
            dismissKeyboard()
            saveToTrain()
        }

        // A stored Byte prints as a signed number, so a value stored past 127 shows as negative
        // here.
        binding.editStartVoltage.setText((train?.tuning?.start_volts ?: TrainTuning.StartVolts.Default.value).toString())
        // onEditorAction always returns false, so the keyboard action gets the platform's default
        // handling.
        binding.editStartVoltage.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        // Typed text is committed by onFocusChanged when this field loses focus, not on each
        // keystroke.
        binding.editStartVoltage.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Update Period
        binding.buttonAddUpdatePeriod.setOnClickListener {
            // Same step pattern as Start Volts, applied to update_period_ms with the UpdatePeriod
            // bounds.
            var period = train?.tuning?.update_period_ms?.toInt() ?: TrainTuning.UpdatePeriod.Default.value
            if (period < TrainTuning.UpdatePeriod.Max.value)
                period += TrainTuning.UpdatePeriod.Step.value

            train?.tuning?.apply { this.update_period_ms = period.toByte() }
            binding.editUpdatePeriod.setText(period.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractUpdatePeriod.setOnClickListener {
            var period = train?.tuning?.update_period_ms?.toInt() ?: TrainTuning.UpdatePeriod.Default.value
            if (period > TrainTuning.UpdatePeriod.Min.value)
                period -= TrainTuning.UpdatePeriod.Step.value

            train?.tuning?.apply { this.update_period_ms = period.toByte() }
            binding.editUpdatePeriod.setText(period.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.editUpdatePeriod.setText((train?.tuning?.update_period_ms ?: TrainTuning.UpdatePeriod.Default.value).toString())
        binding.editUpdatePeriod.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editUpdatePeriod.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // BackEMF Delay
        binding.buttonAddEmfDelay.setOnClickListener {
            // Same step pattern, applied to bemf_delay_ms with the EmfDelay bounds.
            var emfDelay = train?.tuning?.bemf_delay_ms?.toInt() ?: TrainTuning.EmfDelay.Default.value
            if (emfDelay < TrainTuning.EmfDelay.Max.value)
                emfDelay += TrainTuning.EmfDelay.Step.value

            train?.tuning?.apply { this.bemf_delay_ms = emfDelay.toByte() }
            binding.editEmfDelay.setText(emfDelay.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractEmfDelay.setOnClickListener {
            var emfDelay = train?.tuning?.bemf_delay_ms?.toInt() ?: TrainTuning.EmfDelay.Default.value
            if (emfDelay > TrainTuning.EmfDelay.Min.value)
                emfDelay -= TrainTuning.EmfDelay.Step.value

            train?.tuning?.apply { this.bemf_delay_ms = emfDelay.toByte() }
            binding.editEmfDelay.setText(emfDelay.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.editEmfDelay.setText((train?.tuning?.bemf_delay_ms ?: TrainTuning.EmfDelay.Default.value).toString())
        binding.editEmfDelay.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editEmfDelay.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Power Factor
        binding.buttonAddPowerFactor.setOnClickListener {
            // Same step pattern, applied to the byte-sized k_pf with the PowerFactor bounds.
            var pf = train?.tuning?.k_pf?.toInt() ?: TrainTuning.PowerFactor.Default.value
            if (pf < TrainTuning.PowerFactor.Max.value)
                pf += TrainTuning.PowerFactor.Step.value

            train?.tuning?.apply { this.k_pf = pf.toByte() }
            binding.editPowerFactor.setText(pf.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractPowerFactor.setOnClickListener {
            var pf = train?.tuning?.k_pf?.toInt() ?: TrainTuning.PowerFactor.Default.value
            if (pf > TrainTuning.PowerFactor.Min.value)
                pf -= TrainTuning.PowerFactor.Step.value

            train?.tuning?.apply { this.k_pf = pf.toByte() }
            binding.editPowerFactor.setText(pf.toString())
            dismissKeyboard()
            saveToTrain()
        }

        binding.editPowerFactor.setText((train?.tuning?.k_pf ?: TrainTuning.PowerFactor.Default.value).toString())
        binding.editPowerFactor.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editPowerFactor.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Proportional
        binding.buttonAddProportional.setOnClickListener {
            // The PID gains are Floats and are stepped directly with no Int widening. Repeated
            // float additions can leave small rounding residue, which the formatted text does not
            // show.
            var pfactor = train?.tuning?.k_p ?: TrainTuning.Proportional.Default.value
            if (pfactor < TrainTuning.Proportional.Max.value)
                pfactor += TrainTuning.Proportional.Step.value

            train?.tuning?.apply { this.k_p = pfactor }
            // format gets 2 as its second argument here and for the other gains; the differential
            // uses 3.
            binding.editProportional.setText(format(pfactor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractProportional.setOnClickListener {
            var pfactor = train?.tuning?.k_p ?: TrainTuning.Proportional.Default.value
            if (pfactor > TrainTuning.Proportional.Min.value)
                pfactor -= TrainTuning.Proportional.Step.value

            train?.tuning?.apply { this.k_p = pfactor }
            binding.editProportional.setText(format(pfactor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        // The initial text uses the same format call as the step handlers, so both show the value
        // the same way.
        binding.editProportional.setText(format(train?.tuning?.k_p ?: TrainTuning.Proportional.Default.value, 2))
        binding.editProportional.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editProportional.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Integral
        binding.buttonAddIntegral.setOnClickListener {
            var factor = train?.tuning?.k_i ?: TrainTuning.Integral.Default.value
            if (factor < TrainTuning.Integral.Max.value)
                factor += TrainTuning.Integral.Step.value

            train?.tuning?.apply { this.k_i = factor }
            binding.editIntegral.setText(format(factor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractIntegral.setOnClickListener {
            var factor = train?.tuning?.k_i ?: TrainTuning.Integral.Default.value
            if (factor > TrainTuning.Integral.Min.value)
                factor -= TrainTuning.Integral.Step.value

            train?.tuning?.apply { this.k_i = factor }
            binding.editIntegral.setText(format(factor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        binding.editIntegral.setText(format(train?.tuning?.k_i ?: TrainTuning.Integral.Default.value, 2))
        binding.editIntegral.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editIntegral.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Differential
        binding.buttonAddDifferential.setOnClickListener {
            var factor = train?.tuning?.k_d ?: TrainTuning.Differential.Default.value
            if (factor < TrainTuning.Differential.Max.value)
                factor += TrainTuning.Differential.Step.value

            train?.tuning?.apply { this.k_d = factor }
            binding.editDifferential.setText(format(factor, 3))
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractDifferential.setOnClickListener {
            var factor = train?.tuning?.k_d ?: TrainTuning.Differential.Default.value
            if (factor > TrainTuning.Differential.Min.value)
                // Only this subtract clamps with max, so it can never go below Min. For example, a
                // value at Min plus half a Step becomes exactly Min rather than going below it.
                factor = max(factor - TrainTuning.Differential.Step.value, TrainTuning.Differential.Min.value)

            train?.tuning?.apply { this.k_d = factor }
            binding.editDifferential.setText(format(factor, 3))
            dismissKeyboard()
            saveToTrain()
        }

        // The differential field is shown with 3 as format's second argument, matching its step
        // handlers.
        binding.editDifferential.setText(format(train?.tuning?.k_d ?: TrainTuning.Differential.Default.value, 3))
        binding.editDifferential.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editDifferential.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }

        // Feed Forward
        binding.buttonAddFeedForward.setOnClickListener {
            var factor = train?.tuning?.k_f ?: TrainTuning.FeedForward.Default.value
            if (factor < TrainTuning.FeedForward.Max.value)
                factor += TrainTuning.FeedForward.Step.value

            train?.tuning?.apply { this.k_f = factor }
            binding.editFeedForward.setText(format(factor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        binding.buttonSubtractFeedForward.setOnClickListener {
            var factor = train?.tuning?.k_f ?: TrainTuning.FeedForward.Default.value
            // The feed-forward subtract is unclamped, like every subtract except the differential
            // one.
            if (factor > TrainTuning.FeedForward.Min.value)
                factor -= TrainTuning.FeedForward.Step.value

            train?.tuning?.apply { this.k_f = factor }
            binding.editFeedForward.setText(format(factor, 2))
            dismissKeyboard()
            saveToTrain()
        }

        binding.editFeedForward.setText(format(train?.tuning?.k_f ?: TrainTuning.FeedForward.Default.value, 2))
        binding.editFeedForward.setOnEditorActionListener{v: TextView?, id: Int, evt: KeyEvent? -> onEditorAction(v, id, evt) }
        binding.editFeedForward.setOnFocusChangeListener { v: View, hasFocus: Boolean -> onFocusChanged(v, hasFocus) }
    }

    /**
     * Clearing focus on all eight fields makes whichever one was focused fire onFocusChanged. That
     * commits its text and saves, so the save button ends up sending the train twice when a field
     * was being edited.
     */
    private fun dismissKeyboard() {
        binding.editStartVoltage.clearFocus()
        binding.editUpdatePeriod.clearFocus()
        binding.editEmfDelay.clearFocus()
        binding.editPowerFactor.clearFocus()
        binding.editProportional.clearFocus()
        binding.editIntegral.clearFocus()
        binding.editDifferential.clearFocus()
        binding.editFeedForward.clearFocus()
    }

    /**
     * Returning false means the action is not consumed here.
     */
    private fun onEditorAction(v: TextView?, id: Int, e: KeyEvent?): Boolean {
        return false
    }

    /**
     * Only the eight edit fields register this listener, so v is one of them and the cast to
     * TextView holds.
     */
    private fun onFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            // The typed value replaces the field's tuning value; text that doesn't parse is ignored.
            val text = (v as TextView).text.toString()
            train?.tuning?.apply {
                when (v.id) {
                    // Integer fields parse with toIntOrNull and then narrow, so "300" stores 44.
                    // Text that is not a whole number, such as "2.5", stores nothing.
                    R.id.edit_startVoltage -> text.toIntOrNull()?.let { start_volts = it.toByte() }
                    R.id.edit_update_period -> text.toIntOrNull()?.let { update_period_ms = it.toByte() }
                    R.id.edit_emf_delay -> text.toIntOrNull()?.let { bemf_delay_ms = it.toByte() }
                    R.id.edit_power_factor -> text.toIntOrNull()?.let { k_pf = it.toByte() }
                    // The float gains accept any text toFloatOrNull reads, such as "0.25" or
                    // "1e-3". No Min/Max bounds are applied to typed values.
                    R.id.edit_proportional -> text.toFloatOrNull()?.let { k_p = it }
                    R.id.edit_integral -> text.toFloatOrNull()?.let { k_i = it }
                    R.id.edit_differential -> text.toFloatOrNull()?.let { k_d = it }
                    R.id.edit_feed_forward -> text.toFloatOrNull()?.let { k_f = it }
                }
            }
            // The save happens even when parsing failed or there is no tuning, which resends the
            // unchanged train.
            saveToTrain(really = true)
        }
    }
    /**
     * Every call here passes true or relies on the default, so the branch always runs.
     */
    private fun saveToTrain(really: Boolean = true ) {
        if (really) {
            Timber.i("Saving to Train")
            // Nothing is sent unless both a manager and a train are set; the log line is still
            // written either way.
            if (trainManager == null) return
            val t = train ?: return
            // The whole Train is passed, so the manager receives all eight tuning values together.
            trainManager?.setTrainTuning(t)
        }
    }
}
