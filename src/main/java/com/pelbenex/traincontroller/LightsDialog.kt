/*
 * Shows a left-aligned, transparent dialog for a train's lights: four toggles choose which ports
 * are visible, a checkbox sets directional lighting, and a list shows one LightView per visible
 * port. The toggles and the checkbox write into the train's lights map and refresh the adapter,
 * which re-filters that map on every lookup; dismissal saves the state.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import com.pelbenex.traincontroller.databinding.DialogLightsBinding

class LightsDialog : DialogFragment() {
    private var _binding: DialogLightsBinding? = null
    private val binding get() = _binding!!

    var train: Train? = null
    var trainManager: TrainManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        _binding = DialogLightsBinding.inflate(inflater, container, false)
        val view = binding.root

        dialog?.window?.apply {
            setGravity(Gravity.START)
            attributes?.windowAnimations = R.style.DialogAnimation
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Transparent background
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        initUI(view)
    }

    /**
     * Forwards the dismissal to the hosting activity when it implements OnDismissListener, then
     * switches lights off before saving, so the saved state has them off.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        (activity as? DialogInterface.OnDismissListener)?.onDismiss(dialog)

        // Switch off the ACC1 and ACC2 lights unless they are of type Ditch2
        train?.lights?.filter { (it.key == "ACC1" || it.key == "ACC2") && it.value?.type != "Ditch2" }
            ?.forEach { it.value?.onoff = false }
        train?.saveState(this.requireContext())
    }

    /**
     * Shared by the four ACC toggles; each toggle's text must equal a key in the lights map, since
     * that text is used as the port to show or hide.
     */
    private val checkedChangeListener =
        CompoundButton.OnCheckedChangeListener { button, isChecked ->
            (binding.listView.adapter as? LightAdapter)?.let { adapter ->
                val port = button?.text as String
                val light = train?.lights?.get(port)

                light?.visible = isChecked
                adapter.notifyDataSetChanged()
            }
        }

    private fun initUI(view: View) {
        train = if (train == null) Train() else train
        train?.apply {
            // A train with no lights of its own takes the map from TrainLight.lights.
            if (lights == null) lights = TrainLight.lights as MutableMap<String, TrainLight?>

            // ACC1 defaults to visible and the others to hidden when no light exists; ACC1 is also
            // disabled below, so it cannot be hidden here.
            binding.buttonAcc1.isChecked = lights?.get("ACC1")?.visible ?: true
            binding.buttonAcc2.isChecked = lights?.get("ACC2")?.visible ?: false
            binding.buttonAcc3.isChecked = lights?.get("ACC3")?.visible ?: false
            binding.buttonAcc4.isChecked = lights?.get("ACC4")?.visible ?: false

            binding.buttonAcc1.setOnCheckedChangeListener(checkedChangeListener)
            binding.buttonAcc2.setOnCheckedChangeListener(checkedChangeListener)
            binding.buttonAcc3.setOnCheckedChangeListener(checkedChangeListener)
            binding.buttonAcc4.setOnCheckedChangeListener(checkedChangeListener)

            binding.buttonAcc1.isEnabled = false

            // Turning directional lighting on disables the ACC2 light, and turning it off
            // re-enables it.
            binding.checkDirectional.setOnCheckedChangeListener { _, isChecked ->
                train?.lights?.get("ACC2")?.enabled = !isChecked

                train?.directionalLighting = isChecked
                (binding.listView.adapter as? LightAdapter)?.notifyDataSetChanged()
            }

            // Set after the listener is attached, so a changed value fires it and updates ACC2.
            train?.let { binding.checkDirectional.isChecked = it.directionalLighting }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    binding.buttonAcc1.foregroundTintList =
                        resources.getColorStateList(R.color.colorACC1, null)
                    binding.buttonAcc2.foregroundTintList =
                        resources.getColorStateList(R.color.colorACC2, null)
                    binding.buttonAcc3.foregroundTintList =
                        resources.getColorStateList(R.color.colorACC3, null)
                    binding.buttonAcc4.foregroundTintList =
                        resources.getColorStateList(R.color.colorACC4, null)
                }
            }

            // Ports come from all keys in the map; the adapter hides those whose light is not
            // visible.
            val adapter = LightAdapter(requireContext(), lights?.keys!!.toTypedArray())
            binding.listView.adapter = adapter
        }
    }

    private inner class LightAdapter(context: Context, var ports: Array<String>) :
        ArrayAdapter<String>(context, 0, ports) {
        /**
         * Position indexes the visible ports only: with ports ACC1, ACC2 and ACC3 and only ACC1
         * and ACC3 visible, the count is 2 and position 1 gives ACC3. Every port must have a
         * non-null light, or the !! throws.
         */
        override fun getItem(position: Int): String? {
            return ports.filter { train?.lights?.get(it)!!.visible }.elementAtOrNull(position)
        }

        override fun getCount(): Int {
            return ports.filter { train?.lights?.get(it)!!.visible }.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled LightView or inflates a new one, then binds it to the port,
            // manager and train.
            var view = if (convertView is LightView) convertView else LightView.inflate(parent)

            view.port = getItem(position)
            view.trainManager = trainManager
            view.train = train
            return view
        }
    }

    override fun getTheme(): Int = R.style.AppTheme_Dialog_Animated
}
