/*
 * Shows a grid of train controls and lets two handlers move the selection one item back or forward
 * with smooth scrolling.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityMultiBinding
import timber.log.Timber

class MultiActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMultiBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMultiBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val adapter = TrainControlAdapter(this@MultiActivity)
        binding.gridView.adapter = adapter
    }

    fun onPreviousButton(v: View) {
        Timber.i("onPreviousButton")
        // Moves from the current selected position, so repeated taps step one item at a time; the
        // View parameter is unused.
        binding.gridView.setSelectedPositionSmooth(binding.gridView.selectedPosition - 1)
    }

    fun onNextButton(v: View) {
        Timber.i("onNextButton")
        binding.gridView.setSelectedPositionSmooth(binding.gridView.selectedPosition + 1)
    }

}
