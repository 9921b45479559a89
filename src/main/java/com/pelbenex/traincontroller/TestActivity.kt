/*
 * Shows the test layout and turns gamepad input into toasts so each stick and button can be
 * checked. Key events go through dispatchKeyEvent, which consumes the face buttons it marks
 * processed. Joystick moves go through dispatchGenericMotionEvent, which always forwards the event
 * afterwards. Other input is logged with Timber and handed to the default dispatch.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity

import com.pelbenex.traincontroller.databinding.ActivityTestBinding

import timber.log.Timber

class TestActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTestBinding
    var train :Train? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * A source matches only if it carries every bit of SOURCE_GAMEPAD, not just some of them; the
     * dpad checks below use the same mask test.
     */
    fun fromGamepadDevice(event: KeyEvent): Boolean {
        return (event.source and InputDevice.SOURCE_GAMEPAD
                == InputDevice.SOURCE_GAMEPAD)
    }

    fun fromDpadDevice(event: InputEvent): Boolean {
        return (event.source and InputDevice.SOURCE_DPAD
                == InputDevice.SOURCE_DPAD)
    }

    /**
     * A MotionEvent is also an InputEvent, so calls that pass a MotionEvent resolve to this more
     * specific overload.
     */
    fun fromDpadDevice(event: MotionEvent): Boolean {
        return (event.source and InputDevice.SOURCE_DPAD
                == InputDevice.SOURCE_DPAD)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        // A joystick moving reports ACTION_MOVE; the axis it moves on is the one away from centre.
        val axis = listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
            .firstOrNull { event?.action == MotionEvent.ACTION_MOVE && event.getAxisValue(it) != 0f }
        // The list order breaks ties: when X and Y both move in the same event, only X is
        // reported.
        when (axis) {
            MotionEvent.AXIS_X      -> toast(this, "Left Joystick Left/Right")
            MotionEvent.AXIS_Y      -> toast(this, "Left Joystick Up/Down")
            MotionEvent.AXIS_Z      -> toast(this, "Right Joystick Left/Right")
            MotionEvent.AXIS_RZ     -> toast(this, "Right Joystick Up/Down")
            else -> Timber.d("MotionEvent ${event?.action}")
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * The key code is checked without looking at the action, so a press and its release each
     * produce a toast.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        var processed = false

        when (event?.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> {processed = true; toast(this, "Button A")}
            KeyEvent.KEYCODE_BUTTON_B -> {processed = true; toast(this, "Button B")}
            KeyEvent.KEYCODE_BUTTON_C -> {processed = true ;toast(this, "Button C")}
            KeyEvent.KEYCODE_BUTTON_X       -> toast(this, "Button X")
            KeyEvent.KEYCODE_BUTTON_Y       -> {processed = true; toast(this, "Button Y")}
            else -> Timber.d("Button ${event?.keyCode}")
        }
        // Returning true consumes the key, so the activity's normal key handling never sees the
        // buttons marked processed.
        if (processed)
            return true

        return super.dispatchKeyEvent(event)
    }
}
