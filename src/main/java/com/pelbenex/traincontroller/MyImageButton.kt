package com.pelbenex.traincontroller

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class MyImageButton : AppCompatImageButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * performClick runs on user taps, so like MyCheckBox and MyRadioButton every tap plays the
     * sound.
     */
    override fun performClick(): Boolean {
        Sounds.playSound(Sounds.SFX.RadioButton)

        return super.performClick()
    }
}
