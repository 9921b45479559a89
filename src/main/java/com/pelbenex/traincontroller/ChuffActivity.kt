/*
 * Lets the user step through speed steps 1 to 28 and see which chuff is set for each. Previous and
 * Next move activeStep within that range, and each move calls updateUI. updateUI relabels the step
 * button and scrolls the chuff list to that step's default from Train.getChuffDefaults.
 * ChuffsAdapter builds per-step rows with a chuff spinner and an active button, recycling row
 * views through ChuffRowHolder and sharing activeStep with the buttons.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityChuffBinding
import timber.log.Timber

class ChuffActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChuffBinding
    val MinStep = 1
    val MaxStep = 28
    /**
     * 1-based step shared by the buttons and the ChuffsAdapter rows; starts at the lowest step.
     */
    var activeStep = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChuffBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
    }

    private fun setupUI() {

        // Speed Steps

        val chuffValues = (1..MaxStep).map { "Chuff $it" }
        // Lists Chuff 1 to Chuff 28 in order, so updateUI can scroll by position.
        binding.listChuffs.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, chuffValues)
        binding.listChuffs.setOnItemClickListener { _, _, _, _ ->
            Timber.i("onItemChanged")
        }

        binding.buttonPrevious.setOnClickListener {
            // Clamped: at step 1, Previous gives 0, which is reset to 1.
            activeStep -= 1
            if (activeStep < MinStep) {
                activeStep = MinStep
            }
            updateUI()
        }
        binding.buttonNext.setOnClickListener {
            // At step 28, Next gives 29, which is pulled back to 28.
            activeStep += 1
            if (activeStep > MaxStep) {
                activeStep = MaxStep
            }
            updateUI()
        }
        updateUI()
    }

    private fun updateUI() {
        binding.buttonStep.text = "Speed Step $activeStep"
        // When chuffDefaults has no entry for this step, chuff 28 is used. Chuff n is at position
        // n-1.
        val chuffDefault = Train.getChuffDefaults()[activeStep] ?: 28
        binding.listChuffs.smoothScrollToPosition(chuffDefault - 1)
    }


    /**
     * Caches the row's child views so a recycled row needs no new lookups.
     */
    private class ChuffRowHolder(row: View?) {
        val parent = row
        val text: TextView = row!!.findViewById(R.id.text_step)
        val spinner: Spinner = row!!.findViewById(R.id.spinner_chuff)
        val active: Button = row!!.findViewById(R.id.button_active)
    }

    inner class ChuffsAdapter(context: Context, chuffs: Map<Int, Int>) :
        ArrayAdapter<Int>(context, 0, chuffs.keys.toTypedArray()) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ChuffRowHolder
            // New rows store their holder in the tag; recycled rows read it back, so each returned
            // row carries a ChuffRowHolder.
            if (convertView == null) {
                row = ChuffView.inflate(parent)
                holder = ChuffRowHolder(row)
                row.tag = holder
            } else {
                row = convertView
                holder = convertView.tag as ChuffRowHolder
            }

            holder.text.text = "Step ${position + 1}"
            val chuffValues = (1..MaxStep).map { "Chuff $it" }
            val adapter = ArrayAdapter(context, R.layout.spinner_item, chuffValues)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            holder.spinner.adapter = adapter
            // Row 2 (Step 3) preselects Chuff 3, since the spinner position matches the row
            // position.
            holder.spinner.setSelection(position)

            // The listener is set on every bind because a recycled row still holds the one for its
            // old position; notifyDataSetChanged redraws all rows so only the new active step
            // stays selected.
            holder.active.isSelected = activeStep == position + 1
            holder.active.setOnClickListener {
                activeStep = position + 1
                notifyDataSetChanged()
            }

            return row
        }
    }

    private class ChuffView(context: Context) : LinearLayout(context) {

        companion object {
            fun inflate(parent: ViewGroup): View {
                val inflater = parent.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                return inflater.inflate(R.layout.view_chuff, null)
            }
        }

    }
}
