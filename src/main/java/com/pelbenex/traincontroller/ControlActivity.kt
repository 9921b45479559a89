/*
 * Shows one swipeable control page per connected train and keeps the title and arrow buttons in
 * step with the page on screen. onStart binds to TrainManager and registers for connect and
 * disconnect broadcasts. When the service connects, the trains already connected are copied into
 * connectedTrains, a pager adapter is built over that list, and the page for initialTrainID is
 * selected. Pages are ControlFragments that call back through the listener methods to reach the
 * manager and to open the lights, sound and tuning dialogs. onStop drops the adapter, the receiver
 * and the binding, so the list is rebuilt on every start.
 */
package com.pelbenex.traincontroller

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.pelbenex.traincontroller.databinding.ActivityControlBinding
import com.google.firebase.analytics.FirebaseAnalytics

import timber.log.Timber

class ControlActivity : AppCompatActivity(), ControlFragment.OnFragmentInteractionListener,
    DialogInterface.OnDismissListener {
    private lateinit var binding: ActivityControlBinding

    /**
     * The train whose page is shown first. It is set from the launching intent or from an activity
     * result, and only onServiceConnected reads it.
     */
    private var initialTrainID: Int = Train.INVALID_ID
    private lateinit var trainManager: TrainManager
    /**
     * Null until the service connects and again after it disconnects. It holds only the trains
     * that were connected at bind time; the broadcast receiver does not add to it or remove from
     * it.
     */
    private var connectedTrains: MutableList<Train>? = null
    private var mIsLargeLayout = false
    /**
     * Only showTuningPanel sets this; the scroll buttons dismiss it.
     */
    private var activeDialog: DialogFragment? = null
    private lateinit var mAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityControlBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mAnalytics = FirebaseAnalytics.getInstance(this)
        mAnalytics.logEvent("enter_activity", null)
        mIsLargeLayout = resources.getBoolean(R.bool.large_layout)
        // INVALID_ID is the default when the extra is missing, so only a real ID replaces the
        // starting value.
        val trainID = intent.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID)
        if (trainID != Train.INVALID_ID) {
            initialTrainID = trainID
        }
        Timber.i("onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
        supportFragmentManager.fragments.clear()
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")

        // bind to the Back Service
        val serviceIntent = Intent(this, TrainManager::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // mServiceConnection.onServiceConnected.
        bindService(
            serviceIntent, mServiceConnection,
            Context.BIND_AUTO_CREATE
        )

        // listen for connection Broadcasts
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Both actions go to one receiver, which onStop unregisters, so the registration is paired
        // with each start.
        val filter = IntentFilter()
        filter.addAction(TrainManager.ACTION_CONNECTED)
        filter.addAction(TrainManager.ACTION_DISCONNECTED)
        localBroadcastManager.registerReceiver(bluetoothReceiver, filter)
    }

    override fun onStop() {
        super.onStop()

        Timber.i("onStop")
        // The adapter and page listener are removed so that the next onServiceConnected installs a
        // fresh adapter over a freshly built list, and the listener is not added twice.
        resetAdapter()

        // Stop listening
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(bluetoothReceiver)
        unbindService(mServiceConnection)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_train_control, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_stop_all) {
            Toast.makeText(this, "Stopping all Trains!", Toast.LENGTH_SHORT).show()
            stopAllTrains()
        }
        // The super result is returned even after stop-all is handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val trainID = data.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID)
            if (trainID != Train.INVALID_ID) {
                initialTrainID = trainID
            }
        }
    }

    /**
     * dialogTag is fixed, so the LightsDialog branch is the only one taken: dismissing any Dialog
     * refreshes the lights on the current page.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val dialogTag = "LightsDialog"
        val fragment = currentFragment
        if (fragment != null && dialog is Dialog) {
            when (dialogTag) {
                "LightsDialog" -> {
                    fragment.updateLights()
                }
                "SoundDialog" -> {
                }
            }
        }
    }


    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast requires the binder to be TrainManager's own LocalBinder.
            val binder = service as TrainManager.LocalBinder
            trainManager = binder.service
            connectedTrains = ArrayList()

            // Collect the Trains that are already connected
            for (t in trainManager.trainList.list) {
                if (t.isConnected) {
                    connectedTrains!!.add(t)
                }
            }

            // A value of -1 means the initial train is not among the connected ones, and the pager
            // keeps its default page. Example: with connected IDs [4, 7, 9] and initialTrainID 7,
            // the index is 1.
            var initialIndex = -1
            for (i in connectedTrains!!.indices) {
                if (connectedTrains!![i].id == initialTrainID) {
                    initialIndex = i
                    break
                }
            }

            // Configure the Pager
            val fragmentManager = supportFragmentManager
            val pagerAdapter = ControlPagerAdapter(fragmentManager)

            binding.pager.adapter = pagerAdapter
            // pageListener is added on every connect; resetAdapter clears it again.
            binding.pager.addOnPageChangeListener(pageListener)
            if (initialIndex != -1) {
                binding.pager.currentItem = initialIndex
            }
            // Called directly here because pageListener reacts only to scrolling, which has not
            // happened yet.
            updateUI()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // getCount then reports 0 through its null fallback, but the adapter is not notified
            // of the change.
            connectedTrains = null
        }
    }

    /**
     * A custom [FragmentStatePagerAdapter] for train controllers
     */
    private inner class ControlPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // A null list counts as no pages.
            return connectedTrains?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            val train = connectedTrains!![position]
            return ControlFragment.newInstance(trainManager, train)
        }

        /**
         * Returning null and restoring nothing means no fragment state carries over; each page is
         * built again by getItem.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
            Timber.i("destroyItem")
        }
    }


    private fun resetAdapter() {
        // Stop listening
        binding.pager.adapter = null
        binding.pager.clearOnPageChangeListeners()
    }


    override fun getTrainManager(): TrainManager? {
        return trainManager
    }

    override fun getTrain(fragment: ControlFragment): Train? {
        var index = 0
        // The loop counts positions until it finds the train identical (===) to the fragment's
        // train. If none matches, index ends equal to the list size and getOrNull returns null.
        // Example: with list [A, B] and fragment.train B, index is 1 and B is returned.
        for (t in connectedTrains!!) {
            if (fragment.train === t) {
                break
            }
            index += 1
        }
        // Each page's fragment is made for the train at its position in connectedTrains; the
        // fragment manager keeps fragments in the order they were added, not in page order.
        return connectedTrains!!.getOrNull(index)
    }

    override fun showLightPanel() {
        val mgr = supportFragmentManager
        val dialog = LightsDialog()
        dialog.trainManager = trainManager
        dialog.train = currentTrain
        dialog.show(mgr, "LightsDialog")
    }

    override fun showSoundPanel() {
        val mgr = supportFragmentManager
        val dialog = SoundsDialog()
        dialog.train = currentTrain
        dialog.show(mgr, "SoundsDialog")
    }

    override fun showTuningPanel() {
        val mgr = supportFragmentManager
        val dialog = TuningDialog()
        dialog.trainManager = trainManager
        dialog.train = currentTrain
        activeDialog = dialog
        // turn off the trains while tuning
        stopAllTrains()
        dialog.show(mgr, "TuningDialog")
    }

    private val currentFragment: ControlFragment?
        get() {
            val index = binding.pager.currentItem
            val adapter = binding.pager.adapter as? ControlPagerAdapter
            // instantiateItem returns the page's fragment that is already attached.
            return if (adapter != null) {
                (adapter.instantiateItem(binding.pager, index) as ControlFragment)
            } else null
        }
    /**
     * The adapter is cast without a null check, so this throws if read before the service connects
     * or after onStop. getItem builds a new ControlFragment for the train at the current index,
     * and that fragment's train is returned.
     */
    private val currentTrain: Train?
        get() {
            val index = binding.pager.currentItem
            val adapter = binding.pager.adapter as ControlPagerAdapter
            val fragment = adapter.getItem(index) as ControlFragment
            return fragment.train
        }

    fun onScrollLeftButton(view: View) {
        var index = binding.pager.currentItem
        // Pressing left on the first page keeps index 0.
        if (index > 0) {
            index--
        }
        binding.pager.setCurrentItem(index, true)

        // Dismiss any active dialog
        if (activeDialog != null) {
            activeDialog!!.dismiss()
        }
    }

    fun onScrollRightButton(view: View) {
        var index = binding.pager.currentItem
        // Requires the adapter to be set.
        val count = binding.pager.adapter!!.count
        // index can reach count here; ViewPager clamps the item to count - 1. Example: with count
        // 3 and index 2, index becomes 3 and the pager stays on 2.
        if (index < count) {
            index++
        }
        binding.pager.setCurrentItem(index, true)

        // Dismiss any active dialog
        if (activeDialog != null) {
            activeDialog!!.dismiss()
        }
    }

    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts without an ID skip the fragment updates but still beep and refresh the
            // UI.
            val trainID = intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)
            if (trainID != TrainManager.INVALID_ID) {
                if (action == TrainManager.ACTION_CONNECTED) {
                    // Update ControlFragment state
                    val fm = supportFragmentManager
                    // Every ControlFragment held by the fragment manager gets the ID, not only the
                    // page on screen.
                    for (f in fm.fragments) {
                        if (f is ControlFragment) {
                            f.didConnect(trainID)
                        }
                    }
                } else if (action == TrainManager.ACTION_DISCONNECTED) {
                    val fm = supportFragmentManager
                    for (f in fm.fragments) {
                        if (f is ControlFragment) {
                            f.didDisconnect(trainID)
                        }
                    }

                    // Turn off all sounds
                    Sounds.stopAllSounds()
                }
            }
            Sounds.playSound(Sounds.SFX.Beep)
            updateUI()
        }
    }

    /**
     * When the user scrolls the pager, update the UI
     */
    private val pageListener: ViewPager.SimpleOnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            Timber.i("onPageScrolled($position, $positionOffset, $positionOffsetPixels)")
            // The UI is refreshed only when scrolling settles exactly on a page, meaning both
            // offsets are zero.
            if (positionOffset == 0f && positionOffsetPixels == 0) {
                updateUI()
            }
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            Timber.i("onPageSelected")
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            Timber.i("onPageScrollStateChanged($state)")
        }
    }

    private fun updateUI() {
        val index = binding.pager.currentItem
        // Before the service connects there is no adapter and no list yet.
        val count = binding.pager.adapter?.count ?: 0
        // getOrNull yields null when the list is missing or the index is past its end, which leads
        // to the numbered fallback title.
        val train = connectedTrains?.getOrNull(index)

        // update the Title
        if (train != null) {
            title = train.name
        } else {
            title = "Train #" + (index + 1)
        }

        // Update buttons
        val leftButton = findViewById<ImageButton>(R.id.button_left)
        // Example: with count 3 on index 2, the left button shows and the right one hides; on
        // index 0, only the right one shows.
        leftButton.visibility = if (index > 0) View.VISIBLE else View.INVISIBLE
        val rightButton = findViewById<ImageButton>(R.id.button_right)
        rightButton.visibility = if (index < count - 1) View.VISIBLE else View.INVISIBLE
    }

    private fun stopAllTrains() {
        val fm = supportFragmentManager
        // Only fragments the pager has already created are in the manager, so trains without a
        // created page are not stopped here.
        for (f in fm.fragments) {
            if (f is ControlFragment) {
                f.stopTrain()
            }
        }
    }
}
