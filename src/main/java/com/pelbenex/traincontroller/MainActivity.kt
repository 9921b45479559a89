/*
 * Lists the Bluetooth model trains found by a bound TrainManager service and keeps that list and
 * the button states in step with the service's broadcasts. It sends the user on to control,
 * multi-train, extras, help, firmware and settings screens. On each resume, checkPermissions leads
 * to bindTrainService, which binds the service and registers a local receiver for train events and
 * a system receiver for adapter state; onServiceConnected then stores the manager, refreshes the
 * UI and starts a scan. Scanning follows onStart and onStop, but unbinding happens only in
 * onDestroy. A Volley request made at creation fills latestFirmware, which updateUI compares
 * against each train to flag outdated firmware, and trainList is the list shared by the adapter,
 * the click listeners and updateUI.
 */
package com.pelbenex.traincontroller

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.pelbenex.traincontroller.databinding.ActivityMainBinding
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListFormatException
import com.dd.plist.PropertyListParser
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.text.ParseException

import javax.xml.parsers.ParserConfigurationException

import kotlin.text.Charsets

import org.xml.sax.SAXException

import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * A value of 0 means no server version has been parsed yet, and updateUI then marks no train
     * as outdated.
     */
    private var latestFirmware = 0f

    /**
     * Assigned on the first signed-in callback and never cleared, so once it is non-null it stops
     * the listener from attaching again.
     */
    private var dbRef: DatabaseReference? = null

    private var mDatabase: FirebaseDatabase? = null

    private var mAuth: FirebaseAuth? = null

    /**
     * Assigned in onCreate; onStart and onStop add and remove it, relying on onCreate having run
     * first.
     */
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener

    private var mAnalytics: FirebaseAnalytics? = null

    /**
     * UI Stuff
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Wraps the same trainList object that updateUI clears and refills, so the adapter shows the
     * new rows after notifyDataSetChanged.
     */
    private var adapter: TrainAdapter? = null
    /**
     * Created in onCreate; the listeners and receivers dereference it with !!, so they assume
     * onCreate has already run.
     */
    private var trainList: MutableList<Train>? = null

    /**
     * Both request codes are handled the same way in onRequestPermissionsResult; they only record
     * which permission was asked for.
     */
    private val REQUEST_CODE_COARSE = 42
    private val REQUEST_CODE_FINE = 43
    private var trainManager: TrainManager? = null
    /**
     * Set to true as soon as bindService is called, even before onServiceConnected supplies the
     * manager, and cleared only in unbindTrainService.
     */
    private var trainManagerConnected = false
    private var bluetoothSystemIntent: Intent? = null

    /**
     * Receives the manager once the bind from bindTrainService completes.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            val binder =
                service as TrainManager.LocalBinder
            // The binder hands back the running TrainManager instance itself, so later calls go
            // straight to the service object.
            trainManager = binder.service
            updateUI()
            // Passing true shows a toast with the adapter state before the first scan starts.
            startScanning(true)
            firstTime = false
            // Prepares the sound sequencers for both schemes on each connection to the service.
            Sounds.sequencerInit(Sounds.Scheme.Diesel)
            Sounds.sequencerInit(Sounds.Scheme.Steam)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Scanning is stopped while the manager is still referenced. trainManagerConnected
            // stays true, so bindTrainService will not bind again, and the existing
            // BIND_AUTO_CREATE binding delivers onServiceConnected again if the service comes
            // back.
            stopScanning()
            trainManager = null
        }
    }

    /**
     * INVALID_ID means no train has been recorded as the most recently connected one.
     */
    private var lastConnectedTrain = TrainManager.INVALID_ID

    /**
     * The chosen train is the last list entry that either has the id lastConnectedTrain or is
     * connected. With [A id 1 connected, B id 2 connected] and lastConnectedTrain 1, A is chosen
     * first and then B replaces it.
     */
    private val singleListener = View.OnClickListener {
        var train: Train? = null
        for (t in trainList!!) {
            if (lastConnectedTrain != TrainManager.INVALID_ID && t.id == lastConnectedTrain) train = t
            else if (t.isConnected) train = t
        }
        // gotoTrainControl ignores a null or unconnected train, so the click then does nothing.
        gotoTrainControl(train)
    }

    private val multipleListener = View.OnClickListener {
        val intent =
            Intent(this@MainActivity, MultiActivity::class.java)
        startActivity(intent)
    }

    /**
     * Uses the same selection loop as singleListener; if no train matches, train stays null and no
     * screen opens.
     */
    private val extrasListener = View.OnClickListener {
        var train: Train? = null
        for (t in trainList!!) {
            if (lastConnectedTrain != TrainManager.INVALID_ID && t.id == lastConnectedTrain) train = t
            else if (t.isConnected) train = t
        }
        train?.let { train ->
            ExtrasActivity.trainID = train.id
            val intent =
                Intent(this@MainActivity, ExtrasActivity::class.java)
            startActivity(intent)
        }
    }

    private val helpListener = View.OnClickListener {
        // The help destination depends on the build flavor, compared without regard to case.
        if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
            val intent =
                Intent(this@MainActivity, HelpActivity::class.java)
            startActivity(intent)
        } else {
            val intent =
                Intent(this@MainActivity, AssistanceActivity::class.java)
            startActivity(intent)
        }
    }

    // Listener for the entire list
    private val onItemClicked =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            Timber.i("TrainControlleronItemClick")
            // Get the item that was clicked
            val item = trainList!![position]
            // The position indexes trainList directly, which holds because that list is the
            // adapter's backing list.
            gotoTrainControl(item)
        }

    // bluetoothReceiver
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The receiver is a single instance, so this value carries over between broadcasts for the
        // life of the registration.
        var lastAction = ""
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // A broadcast without the extra yields INVALID_ID, which every branch below checks
            // before looking up a train.
            val id =
                intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)
            val action = intent.action
            // Only the action is compared, not the train id. For example, CONNECTED for train 1
            // followed directly by CONNECTED for train 2 returns at the check below without any
            // update.
            if (action == null) return
            // Repeated actions are ignored, except for repeated "found" broadcasts
            if (action != lastAction) {
                lastAction = action
            } else if (action != TrainManager.ACTION_FOUND) {
                return
            }
            var train: Train?
            when (action) {
                TrainManager.ACTION_DISCONNECTED,
                TrainManager.ACTION_CONNECTED -> {
                    // Refreshes the list rows first; updateUI at the end then rebuilds the list
                    // and the button states.
                    adapter!!.notifyDataSetChanged()
                    train = null
                    if (id != TrainManager.INVALID_ID) {
                        // getTrain may return null, and the ?.startup() call below then skips
                        // startup.
                        train = trainManager!!.getTrain(id)
                    }
                    // The beep plays on both connect and disconnect.
                    Sounds.playSound(Sounds.SFX.Beep)
                    if (action == TrainManager.ACTION_CONNECTED) {
                        train?.startup()
                        // Remembered so that the single and extras buttons prefer this train.
                        lastConnectedTrain = id
                    } else if (action == TrainManager.ACTION_DISCONNECTED) {
                        Sounds.stopAllSounds()
                        // When the remembered train is the one that dropped, the last
                        // still-connected entry in trainList takes its place, or INVALID_ID if
                        // none is connected.
                        if (id == lastConnectedTrain) {
                            lastConnectedTrain = TrainManager.INVALID_ID
                            for (t in trainList!!) {
                                if (t.isConnected) lastConnectedTrain = t.id
                            }
                        }
                    }
                    updateUI()
                }
                // The long toast gives the user time to read the instruction to turn Bluetooth on.
                TrainManager.ACTION_BLE_NOT_ON -> Toast.makeText(
                    this@MainActivity,
                    "Bluetooth currently powered off. Turn on and come back",
                    Toast.LENGTH_LONG
                ).show()
                TrainManager.ACTION_BLE_NOT_SUPPORTED -> Toast.makeText(
                    this@MainActivity,
                    "This device does not support Bluetooth Smart",
                    Toast.LENGTH_SHORT
                ).show()
                TrainManager.ACTION_FOUND,
                TrainManager.ACTION_UNFOUND -> if (id != TrainManager.INVALID_ID) updateUI()
                TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST -> {
                    if (id != TrainManager.INVALID_ID) {
                        val t = trainManager!!.getTrain(id)
                        // The firmware screen opens only for a known train that is still
                        // connected.
                        if (t != null && t.isConnected) startFirmwareActivity(t)
                    }
                }
                TrainManager.ACTION_CONNECT_REQUEST -> if (id != TrainManager.INVALID_ID) { // If it's a valid train id (not default)
                    train = trainManager!!.getTrain(id)
                    if (train != null) { // Check if Train is found
                        if (!train.isConnected) { // Not already connected
                            // No UI update happens here; the CONNECTED broadcast that follows
                            // drives the refresh.
                            trainManager!!.connect(train)
                        }
                    } else {
                        // Train not found, just update the UI
                        adapter!!.notifyDataSetChanged()
                        updateUI()
                    }
                }
                TrainManager.ACTION_DISCONNECT_REQUEST -> if (id != TrainManager.INVALID_ID) { // If it's a valid train id (not default)
                    train = trainManager!!.getTrain(id)
                    if (train != null) { // Check if Train is found
                        // shutdown(true) runs whether or not the train is connected, and the BLE
                        // disconnect is requested only when it is connected.
                        train.shutdown(true)
                        if (train.isConnected) {
                            trainManager!!.disconnect(train.id)
                        }
                    } else {
                        // Train not found, just update the UI
                        adapter!!.notifyDataSetChanged()
                        updateUI()
                    }
                }
                // Only a firmware-version read triggers a refresh, so the oldFirmware flags are
                // recomputed with the value just read.
                TrainManager.ACTION_READ_CHARACTERISTIC -> if (intent.getStringExtra(
                        "Characteristic"
                    )
                        .equals(TrainManager.TrainFirmwareVersion, ignoreCase = true)
                ) {
                    updateUI()
                }
            }
        }
    }
    /**
     * Listens for system-wide adapter state changes, registered with the context rather than
     * through LocalBroadcastManager.
     */
    private val globalReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The state is read from the default adapter itself, not from the broadcast's
                // extras.
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                Timber.i("Bluetooth state changed to %s", bluetoothAdapter.state)
                // Only the off and on states act; the turning-on and turning-off states are just
                // logged.
                when (bluetoothAdapter.state) {
                    BluetoothAdapter.STATE_OFF -> {
                        Toast.makeText(
                            this@MainActivity,
                            "Bluetooth disconnected. Scanning off...",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Stops the manager's scan, and does nothing before the service is
                        // connected.
                        stopScanning()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        Toast.makeText(
                            this@MainActivity,
                            "Bluetooth connected. Scanning...",
                            Toast.LENGTH_SHORT
                        ).show()
                        // startScanning does nothing if the manager is missing or already
                        // scanning.
                        startScanning(false)
                    }
                    else -> {
                        Timber.i("unhandled bluetooth state")
                    }
                }
            }
        }
    }

    /**
     * Activity LifeCycle Handling
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Timber.i("onCreate")
        // In this flavor the extras button is hidden but still gets its listener and enabled
        // state.
        if (BuildConfig.FLAVOR.equals("bluerails", ignoreCase = true)) {
            binding.buttonExtras.visibility = View.INVISIBLE
        }

        // FirebaseAnalytics for logging
        mAnalytics = FirebaseAnalytics.getInstance(
            this
        )
        mAuth = FirebaseAuth.getInstance()
        // Registered in onStart and removed in onStop, so it may run on every start.
        mAuthListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                val user = firebaseAuth.currentUser
                if (user != null) {
                    // User is signed in
                    Timber.i("onAuthStateChanged: signed_in: " + user.uid)
                    // Each start tells the listener again; the "trains" listener is added once.
                    if (dbRef != null) return
                    mDatabase = FirebaseDatabase.getInstance()
                    dbRef = if (mDatabase != null) mDatabase!!.getReference("trains") else null
                    if (dbRef != null) {
                        // The callbacks only log, so the data under "trains" is not read in this
                        // class.
                        dbRef!!.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                Timber.i("onDataChange:")
                            }

                            override fun onCancelled(databaseError: DatabaseError) {
                                Timber.i("onCancelled:")
                            }
                        })
                    }
                } else {
                    // User is signed out
                    Timber.i("onAuthStateChanged: signed_out")
                }
            }
        }
        // UI
        Sounds.context = applicationContext
        // A new activity instance always starts with a null list, so the guard only keeps an
        // existing list from being replaced.
        if (trainList == null) trainList = ArrayList()
        adapter = TrainAdapter(
            this@MainActivity,
            trainList!!
        )
        // The adapter and listeners are wired here, before any broadcast can arrive, because
        // binding waits for onResume.
        binding.listView.onItemClickListener = onItemClicked
        binding.listView.adapter = adapter
        binding.buttonSingle.setOnClickListener(singleListener)
        binding.buttonMultiple.setOnClickListener(multipleListener)
        binding.buttonExtras.setOnClickListener(extrasListener)
        binding.buttonHelp.setOnClickListener(helpListener)
        // SoundService is started here rather than bound, so it keeps running independently of
        // this activity's binding.
        startService(Intent(this, SoundService::class.java))

        // Quick check to see how much firmware is outdated
        getFirmwareInfo()
    }

    public override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
        // The binding and both receivers are released only here, so they stay active while the
        // activity is stopped.
        unbindTrainService()
    }

    public override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        // Scanning stopped in onStop starts again; before the first bind there is no manager yet.
        startScanning(false)
        // Paired with removeAuthStateListener in onStop, so at most one registration is active at
        // a time.
        mAuth?.addAuthStateListener(mAuthListener)
        // Sign-in is attempted on every start; success reaches the code through mAuthListener
        // rather than through this completion listener.
        mAuth?.signInAnonymously()
            ?.addOnCompleteListener(
                object : OnCompleteListener<AuthResult?> {
                    override fun onComplete(task: Task<AuthResult?>) {
                        Timber.i("signInAnonymously:onComplete:" + task.isSuccessful())

                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            Timber.i("signInAnonymously: " + task.getException())
                            toast(this@MainActivity, "Authentication failed")
                        }
                    }
                })
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
        // Scanning runs only while the activity is visible.
        stopScanning()
        mAuth?.removeAuthStateListener(mAuthListener)
    }

    override fun onPause() {
        super.onPause()
        Timber.i("onPause")
    }

    public override fun onResume() {
        super.onResume()
        Timber.i("onResume")
        // Runs on every resume; the guard in bindTrainService makes repeated binds no-ops once
        // bound.
        checkPermissions()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(
            R.menu.menu_train_settings,
            menu
        )
        // Returning true shows the inflated menu.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            // The menu scan passes true so the user sees whether Bluetooth is off.
            R.id.action_scan -> {
                val bundle = Bundle()
                bundle.putString("action", "Scan")
                mAnalytics?.logEvent("menu_action", bundle)
                startScanning(true)
            }
            R.id.action_about -> {
                val b = Bundle()
                b.putString("action", "About")
                mAnalytics?.logEvent("menu_action", b)
                // Any failure in reading package info is swallowed and no toast appears.
                try {
                    val pInfo =
                        this.packageManager.getPackageInfo(this.packageName, 0)
                    val version = pInfo.versionName // version name
                    val code = pInfo.versionCode // version code
                    // For example, versionName "1.2" with versionCode 5 gives "App version is
                    // 1.2.5".
                    val versionMessage = "App version is $version.$code"
                    Toast.makeText(this, versionMessage, Toast.LENGTH_SHORT)
                        .show()
                } catch (e: Exception) {
                }
            }
        }
        // A second dispatch by title text runs after the id switch, so an item that matches both
        // an id and a title does both actions.
        val title = item.title
        if (title == "Lights Dialog") {
            val fragmentManager =
                supportFragmentManager
            val settingsDialog = LightsDialog()
            settingsDialog.show(fragmentManager, "LightsDialog")
        } else if (title == "Lights Activity") {
            val lightsIntent = Intent(this, LightsActivity::class.java)
            startActivity(lightsIntent)
        } else if (title == "Sounds") {
            val fragmentManager =
                supportFragmentManager
            val settingsDialog = SoundsDialog()
            settingsDialog.show(fragmentManager, "SoundsDialog")
        } else if (title == "Tuning") {
            val fragmentManager =
                supportFragmentManager
            val settingsDialog = TuningDialog()
            settingsDialog.show(fragmentManager, "TuningDialog")
        } else if (title == "Firmware") {
            // Passing null means this path always shows the no-train toast.
            startFirmwareActivity(null)
        } else if (title == "UI Test") {
            val uiIntent = Intent(this, TestActivity::class.java)
            startActivity(uiIntent)
        } else if (title == "Sound Test") {
            val soundIntent = Intent(this, SoundTestActivity::class.java)
            startActivity(soundIntent)
        } else if (title == "Settings Activity") {
            val settingsIntent = Intent(this, TrainSettingsActivity::class.java)
            startActivity(settingsIntent)
        }
        // Every path ends in the superclass handler, so this method does not report the item as
        // consumed itself.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, because each request asks for one permission.
        when (requestCode) {
            // grantResults is empty when the request is interrupted. On denial nothing is bound
            // until the next onResume runs checkPermissions again.
            REQUEST_CODE_COARSE, REQUEST_CODE_FINE -> if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bindTrainService()
            }
        }
    }

    /**
     * Binds the service and registers both receivers as one unit, which unbindTrainService undoes
     * as one unit.
     */
    private fun bindTrainService() {
        // onResume calls this on every resume, so this guard keeps the service from being bound
        // twice and the receivers from being registered twice.
        if (trainManager == null && !trainManagerConnected) {
            bindService(
                Intent(this@MainActivity, TrainManager::class.java),
                mServiceConnection, BIND_AUTO_CREATE
            )
            // Only these TrainManager actions reach bluetoothReceiver, and each must also appear
            // as a case in its when.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                bluetoothReceiver, IntentFilter().apply {
                    addAction(TrainManager.ACTION_BLE_NOT_ON)
                    addAction(TrainManager.ACTION_BLE_NOT_SUPPORTED)
                    addAction(TrainManager.ACTION_FOUND)
                    addAction(TrainManager.ACTION_UNFOUND)
                    addAction(TrainManager.ACTION_CONNECTED)
                    addAction(TrainManager.ACTION_DISCONNECTED)
                    addAction(TrainManager.ACTION_CONNECT_REQUEST)
                    addAction(TrainManager.ACTION_DISCONNECT_REQUEST)
                    addAction(TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST)
                    addAction(TrainManager.ACTION_READ_CHARACTERISTIC)
                }
            )
            // The flag is set right after the bind call, so a resume before onServiceConnected
            // still sees the binding as in progress.
            trainManagerConnected = true
            bluetoothSystemIntent = registerReceiver(
                globalReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
        }
    }

    private fun unbindTrainService() {
        // Both receivers are registered together with the binding, and bluetoothSystemIntent is
        // null when no state change was sticky.
        if (trainManagerConnected) {
            // The flag is cleared afterwards, so a second call does nothing.
            unregisterReceiver(globalReceiver)
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(bluetoothReceiver)
            unbindService(mServiceConnection)
            trainManagerConnected = false
        }
    }

    private fun checkPermissions() {
        // When the system says a rationale should be shown, only the toast appears and no request
        // is made, so nothing is bound on that resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Fine location is requested for scanning from API 29
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(
                        this,
                        "We need this permission to scan for trains!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_CODE_FINE
                    )
                }
            } else {
                bindTrainService()
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6.0 permissions are granted at install time, so binding proceeds
            // without a runtime check.
            bindTrainService()
        } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // Only ask for these if missing permissions
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_CODE_COARSE
            )
        } else {
            bindTrainService()
        }
    }

    /**
     * Opens the control screen with the train's id as an extra, and only for a connected train.
     */
    private fun gotoTrainControl(train: Train?) {
        if (train != null && train.isConnected) {
            toast(this, "Loading...")
            // User clicked on a Connected Train, go to that Train's control screen
            val controlIntent =
                Intent(this, ControlActivity::class.java)
            controlIntent.putExtra(Train.TRAIN_ID, train.id)
            startActivity(controlIntent)
        } // Else, user clicked on an unconnected train, do nothing
    }

    /**
     * Lifecycle and adapter-on paths pass false; the service connection and the scan menu item
     * pass true to report Bluetooth state.
     */
    private fun startScanning(withToast: Boolean) {
        if (withToast) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // A null default adapter means the device has no Bluetooth, so no toast is shown.
            if (adapter != null) {
                val message: String =
                    if (adapter.state == BluetoothAdapter.STATE_OFF) "Bluetooth is currently off" else "Starting scan..."
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
        // This does nothing until onServiceConnected has set trainManager.
        if (trainManager != null && !trainManager!!.isScanning) {
            trainManager?.startScan()
        }
    }

    private fun stopScanning() {
        if (trainManager != null && trainManager!!.isScanning) {
            trainManager?.stopScan()
        }
    }

    /**
     * Rebuilds trainList from the manager's list, flags outdated firmware, then sets the buttons
     * from the connected count.
     */
    private fun updateUI() {
        if (trainManager != null) {
            if (trainList != null) trainList!!.clear()
            for (train in trainManager!!.trainList.list) {
                // A 0 on either side means the version is unknown, so the train is not flagged.
                // For example, a latestFirmware of 2.1 flags a train on 2.0, but not one reporting
                // 0 or 2.1.
                if (latestFirmware != 0f && train.firmwareVersion != 0f && train.firmwareVersion < latestFirmware) {
                    train.oldFirmware = true
                } else {
                    train.oldFirmware = false
                }
                if (trainList != null) trainList!!.add(train)
            }
            adapter?.notifyDataSetChanged()
        }

        // Set enabled and grayed states
        var connected = 0
        // Without a manager the count falls back to the list as it was last rebuilt.
        for (t in trainList!!) {
            if (t.isConnected) connected++
        }
        // No connected train disables single and multiple, one connected train disables only
        // multiple, and two or more enable all; extras stays enabled in every case.
        if (connected == 1) {
            binding.buttonSingle.isEnabled = true
            binding.buttonMultiple.isEnabled = false
            binding.buttonExtras.isEnabled = true
        } else if (connected > 0) {
            binding.buttonSingle.isEnabled = true
            binding.buttonMultiple.isEnabled = true
            binding.buttonExtras.isEnabled = true
        } else {
            binding.buttonSingle.isEnabled = false
            binding.buttonMultiple.isEnabled = false
            binding.buttonExtras.isEnabled = true
        }

        // Things that are flavor-specific.
        if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
            title = "Acme Trains\u00ae App"
            binding.root.setBackgroundResource(R.drawable.bg_main)
            binding.header.visibility = View.VISIBLE
        } else {
            binding.header.visibility = View.INVISIBLE
        }
    }

    private fun startFirmwareActivity(train: Train?) {
        if (train != null) {
            val firmwareIntent =
                Intent(this, FirmwareActivity::class.java)
            firmwareIntent.putExtra(Train.TRAIN_ID, train.id)
            startActivity(firmwareIntent)
        } else {
            Toast.makeText(
                baseContext,
                "No Train connected. Cannot show Firmware Activity.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    companion object {
        private var firstTime = true
        /**
         * Returns a recolored copy for use as a grayed-out image, or null when given null.
         */
        fun convertDrawableToGrayScale(drawable: Drawable?): Drawable? {
            if (drawable == null) return null
            // mutate() keeps the filter from spreading to other drawables that share the same
            // constant state.
            val res = drawable.mutate()
            // SRC_IN keeps the drawable's alpha shape and replaces its colors with the single
            // color given.
            res.setColorFilter(-0x777778, PorterDuff.Mode.SRC_IN)
            return res
        }
    }

    private fun getFirmwareInfo() {
        // Get the firmware from server to check against
        // Instantiate the RequestQueue.
        val queue = Volley.newRequestQueue(this)
        val url = "https://www.trainvendor.example/firmware/version.xml"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            {
                    response ->
                Timber.i("FW Response: %s", response)
                parseFirmwareInfo(response)
            },
            { error -> Timber.i(error, "FW Error") })

        // Add the request to the RequestQueue; the queue's threads end once it is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(stringRequest)
    }

    /**
     * Expects a property list whose root is a dictionary with a numeric "version" and a string
     * "description"; any parse or type failure is logged.
     */
    private fun parseFirmwareInfo(xmlResponse: String) {
        // Parse out the necessary info
        val result: MutableMap<String?, Any?> = HashMap()
        var rootDict: NSDictionary? = null
        try {
            // The cast throws ClassCastException if the root is not a dictionary, which the catch
            // below handles.
            rootDict = PropertyListParser.parse(xmlResponse.toByteArray(Charsets.UTF_8)) as NSDictionary
            Timber.i("We parsed as %s", rootDict.toString())
            val versionObject = rootDict.objectForKey("version") as NSNumber
            result["version"] = versionObject.doubleValue()
            // latestFirmware is set before the description is read, so a missing or mistyped
            // description still keeps the new version.
            latestFirmware = versionObject.floatValue() // Save off the value
            val descriptionObject =
                rootDict.objectForKey("description") as NSString
            result["description"] = descriptionObject.toString()

            // Log the whole property list as a Java object
            val o = rootDict.toJavaObject()
            if (o != null) Timber.i("Java version of prop list: %s", o.toString())
        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: PropertyListFormatException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassCastException) {
            // a key holding another type
            e.printStackTrace()
        } catch (e: NullPointerException) {
            // a missing key
            e.printStackTrace()
        } finally {
            // updateUI runs after every parse attempt, so the oldFirmware flags use whatever
            // latestFirmware holds, even after a failure; a network error does not reach this
            // point.
            updateUI()
        }
    }

}
