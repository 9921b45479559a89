/*
 * A checkbox that plays the radio-button sound effect each time it toggles, after the checked
 * state has changed.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

class MyCheckBox  : AppCompatCheckBox {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun toggle() {
        super.toggle()

        Sounds.playSound(Sounds.SFX.RadioButton)
    }
}
