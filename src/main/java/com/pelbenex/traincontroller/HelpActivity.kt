/*
 * Shows the help screen: onCreate inflates the view binding, makes its root the content view, and
 * then has the layout's WebView load the HTML page bundled in the app's assets.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityHelpBinding

class HelpActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHelpBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The help page is bundled with the app's assets.
        binding.webView.loadUrl("file:///android_asset/help/index.html")
    }
}
