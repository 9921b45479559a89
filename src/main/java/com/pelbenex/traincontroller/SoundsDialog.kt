/*
 * Shows a dialog where the user picks one sound per slot from a diesel or steam list, sets each
 * slot's volume and previews it. The switch swaps which map is in activeList, and the inner
 * adapter reads that field on every bind, so notifying it redraws the rows for the other scheme.
 * Choices and volumes are written to the train through setSound and setSoundVolume, and the
 * train's state is saved when the dialog is dismissed. Reverb is a global Sounds flag, not stored
 * per train. The train must be assigned before the view is created, because onViewCreated reads it
 * to choose the first list.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.HeaderViewListAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import com.pelbenex.traincontroller.databinding.DialogSoundsBinding
import timber.log.Timber

class SoundsDialog : DialogFragment() {

    /**
     * When null, sounds still preview through getSoundPath, but nothing is stored or saved.
     */
    var train: Train? = null


    internal val dieselList = Sounds.getScheme(Sounds.Scheme.Diesel)
    internal val steamList = Sounds.getScheme(Sounds.Scheme.Steam)
    /**
     * Shared by the adapter, the row callbacks and getSoundPath, which each work out the current
     * scheme by comparing this field with dieselList.
     */
    var activeList = dieselList

    private var _binding: DialogSoundsBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!
    private var header: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogSoundsBinding.inflate(inflater, container, false)
        val view: View = binding.root
        header = inflater.inflate(R.layout.view_sound_header, container)

        // Docks the dialog window to the left edge and gives it a custom enter and exit animation.
        dialog?.window?.run {
            setGravity(Gravity.LEFT)
            attributes?.windowAnimations = R.style.DialogAnimation
        }
        // Window features must be requested before the dialog gets its content.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Adding a header makes the ListView wrap the adapter in a HeaderViewListAdapter, which is
        // why the switch listener below has to unwrap it.
        binding.listView.addHeaderView(header)
        binding.listView.adapter = SoundListAdapter(requireContext())

        // A null train and a steam train both start on the steam list; a checked switch means
        // steam.
        if (train?.soundScheme == Sounds.Scheme.Diesel) {
            activeList = dieselList
            binding.switchType.isChecked = false
        } else {
            activeList = steamList
            binding.switchType.isChecked = true
        }

        // The listener is attached only after isChecked is set above, so setting the initial state
        // does not fire it.
        binding.switchType.setOnCheckedChangeListener { _, isChecked ->
            activeList = if (isChecked) steamList else dieselList

            // the list view wraps the adapter once a header view has been added
            val adapter = when {
                binding.listView.adapter is SoundListAdapter -> {
                    binding.listView.adapter as SoundListAdapter
                }
                binding.listView.adapter is HeaderViewListAdapter -> {
                    if((binding.listView.adapter as HeaderViewListAdapter).wrappedAdapter is SoundListAdapter) {
                        (binding.listView.adapter as HeaderViewListAdapter).wrappedAdapter as SoundListAdapter
                    } else {
                        null
                    }
                }
                else -> {
                    null
                }
            }
            // Makes getView run again for the visible rows, which then read the newly chosen
            // activeList.
            adapter?.notifyDataSetChanged()
        }

        binding.checkReverb.isChecked = Sounds.reverbEnabled
        binding.checkReverb.setOnCheckedChangeListener { _, isChecked ->
            Sounds.reverbEnabled = isChecked
        }
    }

    /**
     * Forwards the dismissal to the hosting activity when it listens for it, then saves the
     * train's settings.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = this.activity

        if (activity is DialogInterface.OnDismissListener) {
            activity.onDismiss(dialog)
        }

        train?.saveState(requireContext())
    }

    /**
     * Inner, so it reads the dialog's current activeList and train on every call rather than
     * copies.
     */
    private inner class SoundListAdapter(context: Context) : BaseAdapter() {
        private val mContext: Context
        private val mInflater: LayoutInflater

        init {
            mContext = context
            mInflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return activeList.size
        }

        override fun getItem(position: Int): Any? {
            // Returns the slot name found by iterating the map's keys, or null when the position
            // is past the end.
            return activeList.keys.elementAtOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // HeaderViewListAdapter subtracts the header, so position 0 here is the first slot.
            val name = activeList.keys.elementAtOrNull(position)
            val sounds = activeList[name]
            // The scheme is fixed at bind time and captured by the seek bar listener created
            // below.
            val forDiesel = activeList == dieselList

            val view: View
            val cell: SoundRowHolder

            val scheme = if (forDiesel) Sounds.Scheme.Diesel else Sounds.Scheme.Steam

            // A new row stores its holder in the view tag; a recycled row takes the holder back
            // from the tag and sets the spinner's counter tag to 1.
            if (convertView == null) {
                Timber.i("new view being created")
                view = mInflater.inflate(R.layout.view_sound, parent, false)!!
                cell = SoundRowHolder(view)
                view.tag = cell
            } else {
                Timber.i("view being re-used")
                view = convertView
                cell = view.tag as SoundRowHolder
                cell.spinner.tag = 1
            }
            if (sounds != null) {
                val adapter = ArrayAdapter(mContext, R.layout.spinner_item, sounds)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                cell.spinner.adapter = adapter

                val sound = train?.getSound(scheme, name!!)
                // ArrayAdapter.getPosition yields -1 when the train's stored sound is not in this
                // list.
                val soundPosition = adapter.getPosition(sound)
                cell.spinner.setSelection(soundPosition, false, true)

                val volume = train?.getSoundVolume(scheme, name!!)
                if (volume != null) {
                    cell.volume.progress = volume
                }
            }

            // The spinner and play listeners are attached once per row view because they read cell
            // and activeList only when they fire.
            if (convertView == null) {
                cell.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // selection counter kept in the spinner's tag
                        var counter = (parent?.tag as Int?) ?: 0

                        Timber.i("onItemSelected: $position, $id, $counter")

                        val sound: String = parent?.getItemAtPosition(position).toString()
                        val path = getSoundPath(sound)
                        // Drops the last two characters of the sound name to get the slot key, so
                        // a 7-character name gives its first 5 characters.
                        val key = sound.substring(0, sound.length - 2)
                        // The row may have been rebound to the other scheme's list since it was made.
                        train?.setSound(if (activeList == dieselList) Sounds.Scheme.Diesel else Sounds.Scheme.Steam, key, sound)
                        if (path != null) {
                            // Progress is divided by 100, so a seek bar at 50 plays at volume 0.5.
                            Sounds.playSound(path, false, volume = cell.volume.progress / 100F)
                        }

                        // Increments the counter kept in the spinner's tag after each selection.
                        parent?.tag = ++counter
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        Timber.i("nothing selected")
                    }
                }
                cell.play.setOnClickListener {
                        // Previews whatever the spinner currently shows, at the row's current
                        // volume.
                        val selectedPosition = cell.spinner.selectedItemPosition
                        val sound: String = cell.spinner.adapter.getItem(selectedPosition).toString()
                        val path = getSoundPath(sound)
                        if (path != null) {
                            Sounds.playSound(path, false, volume = cell.volume.progress / 100F)
                        }
                }
            }

            // Replaced on every bind so the captured scheme matches the list this row now shows.
            cell.volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is ignored, so changes set by code adjust the live volume too; only the
                // end of a drag stores the value on the train.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val selectedPosition = cell.spinner.selectedItemPosition
                    val sound: String = cell.spinner.adapter.getItem(selectedPosition).toString()
                    val path = getSoundPath(sound)
                    if (path != null) {
                        Sounds.setVolume(path, seekBar.progress / 100F)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    Timber.i("seekbar stopped tracking at " + seekBar.progress)
                    val selectedPosition = cell.spinner.selectedItemPosition
                    val sound: String = cell.spinner.adapter.getItem(selectedPosition).toString()
                    val key = sound.substring(0, sound.length - 2)
                    // Stores the raw progress under the same trimmed key that onItemSelected uses.
                    train?.setSoundVolume(scheme, key, seekBar.progress)
                }
            })

            return view
        }
    }

    /**
     * Removes every space before the lookup, so "Air Horn" becomes "AirHorn". A null result means
     * there is no path, and callers then skip playback.
     */
    fun getSoundPath(name: String): String? {
        val key = name.filterNot { c -> c == ' ' }
        val scheme = if (activeList == dieselList) Sounds.Scheme.Diesel else Sounds.Scheme.Steam
        return Sounds.get(scheme, key)
    }

    /**
     * Caches one row's views. A null row or a missing view makes the non-null casts throw when the
     * holder is built.
     */
    class SoundRowHolder(row: View?) {
        val parent: View? = row
        val spinner: NoisySpinner = row?.findViewById<View>(R.id.spinner) as NoisySpinner
        val volume: SeekBar = row?.findViewById<View>(R.id.seekBar) as SeekBar
        val play: ImageButton = row?.findViewById<View>(R.id.button_play) as ImageButton

        init {
            fixColors()
        }

        /**
         * Tints the seek bar white, and on API 23 and up the spinner's foreground too; below API
         * 21 it applies colour filters to the seek bar's drawables instead.
         */
        fun fixColors(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val list = parent?.resources?.getColorStateList(R.color.colorWhite)
                if (list != null) {
                    volume.progressTintList = list
                    volume.thumbTintList = list
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        spinner.foregroundTintList = list
                    }
                }
            } else {
                val col = parent?.resources?.getColor(R.color.colorWhite)
                if (col != null) {
                    volume.thumb.setColorFilter(col, PorterDuff.Mode.SRC_IN)
                    volume.progressDrawable.setColorFilter(col, PorterDuff.Mode.SRC_IN)
                }
            }
        }

    }

}
