/*
 * Extends the spinner so that choosing the current position again still calls the listener, and
 * adds a way to change the selection quietly. The one-argument setSelection calls the listener
 * itself when the position is unchanged, then defers to super.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

// Spinner that also notifies its listener when the already selected position is selected again
class NoisySpinner: AppCompatSpinner {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context,attrs)

    override fun setSelection(position: Int) {
        if (position == selectedItemPosition)
            onItemSelectedListener?.onItemSelected(
                this, selectedView,
                position, selectedItemId
            )
        super.setSelection(position)
    }

    fun setSelection(position: Int, animate: Boolean, noCallback: Boolean = true) {
        val selectedListener = onItemSelectedListener
        // The listener is saved and cleared only when noCallback is true, so the default call
        // changes the selection quietly.
        if (noCallback) onItemSelectedListener = null
        super.setSelection(position, animate)
        if (noCallback) onItemSelectedListener = selectedListener
    }

}
