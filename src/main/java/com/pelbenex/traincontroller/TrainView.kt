/*
 * Shows one train as a name label, a connect button and a firmware button. It is built through the
 * companion inflate, which inflates the layout, stores the binding on the root view and wires the
 * listeners. The constructors alone leave _binding null. setTrain draws the train's current state.
 * The buttons send local broadcasts carrying the train id to TrainManager, and a change in the
 * train shows only after setTrain is called again.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelbenex.traincontroller.databinding.ViewTrainBinding

import timber.log.Timber

class TrainView : RelativeLayout {
    var _binding: ViewTrainBinding? = null
    /**
     * Throws NullPointerException until inflate has set _binding.
     */
    private val binding get() = _binding!!

    internal var train: Train? = null

    /**
     * Acts only on ACTION_UP and returns false, so the button still receives the touch for its
     * normal press handling. A connected train gets a disconnect request. Otherwise the button is
     * marked selected and disabled to show a pending connect, until the next setTrain redraws it.
     * train!! throws if setTrain was never called.
     */
    private val connectTouchListener =
        View.OnTouchListener { v: View?, event: MotionEvent ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                Timber.i("onConnectButton")
                val button = v as ImageButton
                val broadcast = if (train!!.isConnected) {
                    TrainManager.ACTION_DISCONNECT_REQUEST
                } else {
                    button.isSelected = true
                    button.isEnabled = false
                    TrainManager.ACTION_CONNECT_REQUEST
                }
                val bm = LocalBroadcastManager.getInstance(context)
                val intent = Intent(broadcast)
                intent.putExtra(TrainManager.TRAIN_ID, train!!.id)
                bm.sendBroadcast(intent)
            }
            false
        }

    /**
     * Always requests a firmware update. The button is visible only when setTrain saw old firmware
     * on a connected train, but the listener itself does not check this.
     */
    private val firmwareClickListener =
        OnClickListener { v: View? ->
            Timber.i("onFirmwareButton")
            val bm = LocalBroadcastManager.getInstance(context)
            val intent = Intent(TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST)
            intent.putExtra(TrainManager.TRAIN_ID, train!!.id)
            bm.sendBroadcast(intent)
        }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        Timber.i("3 param constructor")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        Timber.i("2 param constructor")
    }

    constructor(context: Context) : super(context) {
        Timber.i("1 param constructor")
    }

    private fun setupChildren() {
        binding.buttonConnect.isEnabled = true
        binding.buttonConnect.isSelected = false
        binding.buttonConnect.setOnTouchListener(connectTouchListener)
        binding.buttonFirmware.setOnClickListener(firmwareClickListener)
    }

    /**
     * Colours depend on the build flavor: "ezapp" gets a white background with black or dark-grey
     * text, and other flavors get white or light-grey text. The connect button is enabled and
     * selected when the train is connected, disabled when it is not available, and enabled but not
     * selected when it is available.
     */
    fun setTrain(train: Train) {
        this.train = train
        if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
            setBackgroundColor(resources.getColor(R.color.colorWhite))
        }
        binding.textName.text = train.name
        if (train.isConnected) {
            if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                binding.textName.setTextColor(Color.BLACK)
            } else {
                binding.textName.setTextColor(Color.WHITE)
            }
            binding.buttonConnect.isEnabled = true
            binding.buttonConnect.isSelected = true
        } else {
            if (!train.isAvailable) {
                if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                    binding.textName.setTextColor(Color.DKGRAY)
                } else {
                    binding.textName.setTextColor(Color.LTGRAY)
                }
                binding.buttonConnect.isSelected = false
                binding.buttonConnect.isEnabled = false
            } else {
                if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                    binding.textName.setTextColor(Color.DKGRAY)
                } else {
                    binding.textName.setTextColor(Color.LTGRAY)
                }
                binding.buttonConnect.isEnabled = true
                binding.buttonConnect.isSelected = false
            }
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when it appears.
        if (train.oldFirmware && train.isConnected) {
            binding.buttonFirmware.visibility = View.VISIBLE
        } else {
            binding.buttonFirmware.visibility = View.INVISIBLE
        }
    }

    companion object {
        fun inflate(parent: ViewGroup): TrainView {
            val inflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val binding = ViewTrainBinding.inflate(inflater, parent, false)

            // binding.root is typed as TrainView, so the layout's root element is this class.
            val ret = binding.root

            ret._binding = binding
            // setupChildren runs only here, after _binding is set, because it reads binding.
            ret.setupChildren()

            return ret
        }
    }
}
