/*
 * A radio button that plays the radio-button sound effect after each toggle changes its checked
 * state.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

class MyRadioButton : AppCompatRadioButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun toggle() {
        super.toggle()

        Sounds.playSound(Sounds.SFX.RadioButton)
    }
}
