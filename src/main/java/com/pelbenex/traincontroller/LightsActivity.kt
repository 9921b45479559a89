/*
 * A screen whose onCreate only inflates its view binding and shows the layout's root; it holds no
 * state or logic beyond that binding.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityLightsBinding

class LightsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLightsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLightsBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
