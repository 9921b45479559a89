/*
 * Shows a screen with two buttons that each open another activity, passing along the train ID
 * stored in the companion object.
 */
package com.pelbenex.traincontroller

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityExtrasBinding

class ExtrasActivity : AppCompatActivity() {
    private lateinit var binding: ActivityExtrasBinding

    companion object {
        /**
         * Shared by all instances and read at click time, so whatever was assigned before the tap
         * is sent; it stays Train.INVALID_ID if never set.
         */
        var trainID: Int = Train.INVALID_ID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityExtrasBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonXmas.setOnClickListener {
            val intent = Intent(this, ChristmasActivity::class.java).apply { putExtra(Train.TRAIN_ID, trainID) }
            startActivity(intent)
        }
        binding.buttonChuff.setOnClickListener {
            val intent = Intent(this, ChuffActivity::class.java).apply { putExtra(Train.TRAIN_ID, trainID) }
            startActivity(intent)
        }
    }
}
