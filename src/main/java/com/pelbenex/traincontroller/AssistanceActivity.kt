/*
 * Shows a help screen with two link-enabled texts and a comment box whose contents the user can
 * send by mail. Pressing send builds an ACTION_SEND intent with a fixed recipient and subject and
 * the comment as its body, then opens a chooser. An empty comment does nothing, and a toast
 * reports when no app can take the intent.
 */
package com.pelbenex.traincontroller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelbenex.traincontroller.databinding.ActivityAssistanceBinding

class AssistanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityAssistanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a LinkMovementMethod, link spans in these texts show but don't react to taps.
        binding.textOne.movementMethod = LinkMovementMethod.getInstance()
        binding.textTwo.movementMethod = LinkMovementMethod.getInstance()

        binding.buttonSend.setOnClickListener {
            val text = binding.editComment.text
            if (text.isNotEmpty()) {
                val emailIntent = Intent(Intent.ACTION_SEND)
                // message/rfc822 asks for apps that handle mail messages.
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggestion [from app]")
                emailIntent.putExtra(Intent.EXTRA_TEXT, text)

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail"))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "There are no email clients installed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
