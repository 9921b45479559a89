/*
 * Backs a RecyclerView grid with forty placeholder rows, "Train 1" to "Train 40". Each row is
 * inflated from view_grid_control and shows a name and a bell button.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

class TrainControlAdapter(private val context: Context) : RecyclerView.Adapter<TrainControlAdapter.TrainViewHolder>() {

    private val elements: MutableList<String> = mutableListOf()

    init {
        // Index i holds the label for i + 1, so position 0 shows "Train 1".
        for (i in 0..39) {
            elements.add(i, "Train ${i + 1}")
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrainViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.view_grid_control, parent, false)
        return TrainViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrainViewHolder, position: Int) {
        holder.name.text = elements[position]
        // The listener captures the position at bind time, so the toast shows the 0-based index,
        // for example "Position 0" for "Train 1".
        holder.button.setOnClickListener {
            Toast.makeText(context, "Position $position", Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount(): Int {
        return elements.size
    }

    /**
     * Ids equal positions, so each row's id matches its index in elements.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class TrainViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.text_name)
        val button: ImageButton = view.findViewById(R.id.button_bell)
    }
}
