/*
 * Screen that downloads a firmware image and its release notes over HTTP, then pushes that image
 * to a Bluetooth LE device. Pressing the update button asks the bound TrainManager to call setDFU
 * on the train and starts a discovery filtered by one service UUID. The flow then runs through
 * library callbacks in a fixed order: discovery, connect, service discovery, then transfer,
 * followed by progress, status and finish. A non-null updater marks a transfer in progress, and
 * the update button's label selects what the next press does. Library callbacks touch views only
 * through runOnUiThread.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.pelbenex.traincontroller.databinding.ActivityFirmwareBinding
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListFormatException
import com.dd.plist.PropertyListParser
import com.rigado.rigablue.IRigFirmwareUpdateManagerObserver
import com.rigado.rigablue.IRigLeBaseDeviceObserver
import com.rigado.rigablue.IRigLeConnectionManagerObserver
import com.rigado.rigablue.IRigLeDiscoveryManagerObserver
import com.rigado.rigablue.RigAvailableDeviceData
import com.rigado.rigablue.RigCoreBluetooth
import com.rigado.rigablue.RigDeviceRequest
import com.rigado.rigablue.RigFirmwareUpdateManager
import com.rigado.rigablue.RigLeBaseDevice
import com.rigado.rigablue.RigLeConnectionManager
import com.rigado.rigablue.RigLeDiscoveryManager

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.ParseException

import javax.xml.parsers.ParserConfigurationException

import org.xml.sax.SAXException

import timber.log.Timber

class FirmwareActivity : AppCompatActivity(), ServiceConnection,IRigLeDiscoveryManagerObserver, IRigLeConnectionManagerObserver,
    IRigLeBaseDeviceObserver, IRigFirmwareUpdateManagerObserver {
    private lateinit var binding: ActivityFirmwareBinding

    /**
     * Set in didConnectDevice and cleared in didDisconnectDevice; while non-null, cancel and
     * onDestroy disconnect it.
     */
    var connectedDevice: RigLeBaseDevice? = null
    /**
     * Holds the discovered device only between didDiscoverDevice and didConnectDevice, and is
     * cleared again on each new update press.
     */
    var potentialDevice : RigAvailableDeviceData? = null
    var train: Train? = null
    /**
     * Latest downloaded image; when null, firmwareStream falls back to the bundled raw resource.
     */
    var firmware: ByteArray? = null
    var fwInfo: String? = null

    var trainID: Int = Train.INVALID_ID
    var trainManager: TrainManager? = null
    /**
     * Selects the download URL in downloadFirmware: "Test" and "Internal" pick their own paths,
     * and any other value gets the normal one.
     */
    var firmwareType:String = "Normal"
    val BTLE_SERVICE_UUID: String = "00001530-1212-efde-1523-785feabcd123"

    /**
     * Non-null from discoveryDidComplete until didFinishUpdate or didDisconnectDevice clears it;
     * while set, back and home navigation are refused.
     */
    var updater: RigFirmwareUpdateManager? = null

    /**
     * Starts at 0f rather than null, so the release-notes text in parseFirmwareInfo depends only
     * on fwInfo being set.
     */
    var fwVersion : Float? = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFirmwareBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val intent = Intent(this, TrainManager::class.java)
        // The service binds asynchronously, so train and trainManager stay null until
        // onServiceConnected runs.
        bindService(intent, this, BIND_AUTO_CREATE)
        trainID = getIntent().getIntExtra(Train.TRAIN_ID, Train.INVALID_ID)
        // The context must be set before init; onDestroy calls finish on the same singleton to
        // undo this.
        RigCoreBluetooth.getInstance().setContext(applicationContext)
        RigCoreBluetooth.getInstance().init()
        RigLeConnectionManager.getInstance()?.setObserver(this)

        // Both requests start at once and complete independently; firmware and the release notes
        // fill in whenever their responses arrive.
        downloadFirmware()
        getFirmwareInfo()

        binding.buttonUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val button = v as? Button
                // The button's current label is the state. It reads "CANCEL" once updateStatus
                // reports error code 0 and "RETURN HOME" after a cancel; any other label starts a
                // new update.
                if (button?.text == "RETURN HOME") {
                    this@FirmwareActivity.finish()
                }
                else if (button?.text == "CANCEL"){
                    //Cancel button pushed so we're going to cancel
                    if (connectedDevice != null){
                        RigLeConnectionManager.getInstance().disconnectDevice(connectedDevice)
                        // Calling the disconnect callback directly clears connectedDevice and, if
                        // a transfer was running, stops the sounds, plays the failure sound and
                        // clears updater, without waiting for the library's own callback. A later
                        // real callback finds updater already null.
                        didDisconnectDevice(connectedDevice?.bluetoothDevice)
                        button?.setText("RETURN HOME")
                    }
                } else {
                    //Update button pushed so we're going to update
                    potentialDevice = null
                    // Discovery only reports devices advertising this service, and the request
                    // carries a timeout of 20000; when it expires, discoveryDidTimeout fires.
                    val deviceRequest = RigDeviceRequest(arrayOf(BTLE_SERVICE_UUID), 20000)
                    deviceRequest.setObserver(this@FirmwareActivity)
                    RigLeDiscoveryManager.getInstance().startDiscoverDevices(deviceRequest)
                    var manager : TrainManager? = trainManager
                    if (manager != null) {
                        // The value 0xE5E7 is passed unchanged to TrainManager.setDFU for the
                        // current train.
                        manager.setDFU(train!!, 0xE5E7)
                    }
                }

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the bindService from onCreate; the sounds, the connection and the Bluetooth core
        // are then released as well.
        unbindService(this)
        Sounds.stopSound(Sounds.Firmware.Ambient, true)
        Sounds.stopSound(Sounds.Firmware.Loop)
        if (connectedDevice != null) {
            RigLeConnectionManager.getInstance().disconnectDevice(connectedDevice)
        }
         RigCoreBluetooth.getInstance().finish()
    }

    override fun onBackPressed() {
        // Leaving is blocked only while updater is set; cancelling or finishing the transfer
        // clears it and allows back navigation again.
        if (updater == null) {
            super.onBackPressed()
        } else {
            Toast.makeText(this,"Updating. Cannot leave until done or you cancel", Toast.LENGTH_SHORT).show()
        }
    }

    // No options menu is shown on this screen
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == android.R.id.home) {
            // Same guard as onBackPressed, applied to the toolbar's up button.
            if (updater == null) {
                return super.onOptionsItemSelected(item)
            } else {
                Toast.makeText(this,"Updating. Cannot leave until done or you cancel", Toast.LENGTH_SHORT).show()
                return true
            }
        } else {

            // Changing firmware type is ignored during a transfer. Otherwise the selection is
            // checked and the image is downloaded again from the URL for the new type, replacing
            // firmware when the response arrives.
            if (updater == null) {
                when (item.itemId) {
                    R.id.action_test -> {
                        firmwareType = "Test"
                    }
                    R.id.action_normal -> {
                        firmwareType = "Normal"
                    }
                    R.id.action_internal -> {
                        firmwareType = "Internal"
                    }
                }
                item.setChecked(true)
                downloadFirmware()
            }
        }

        return super.onOptionsItemSelected(item)
    }



    //*********** Service ***************
    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        // Assumes the binder comes from TrainManager's local binder; the train is then resolved
        // from the ID read in onCreate.
        val binder = service as TrainManager.LocalBinder
        trainManager = binder.service
        train = trainManager?.getTrain(trainID)

        binding.textName.setText(train?.name)
        // Stops the TrainManager's own scan once this screen has the service.
        trainManager?.stopScan()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        train = null
        trainID = Train.INVALID_ID
        trainManager = null
    }

    override fun didDiscoverDevice(device: RigAvailableDeviceData?) {
        Timber.i("didDiscoverDevice")
        val devName = device?.bluetoothDevice?.name
        // Any device named "RigDfu" is accepted, not only the selected train. Discovery stops at
        // the first match, so only one connection attempt is made per scan.
        if (devName == "RigDfu") {
            potentialDevice = device
            RigLeDiscoveryManager.getInstance().stopDiscoveringDevices()
            val manager = RigLeConnectionManager.getInstance()
            manager.setObserver(this)
            // A connect timeout of 5000 is requested; failure or expiry is reported through
            // deviceConnectionDidFail or deviceConnectionDidTimeout.
            manager.connectDevice(potentialDevice, 5000)
            this.runOnUiThread(java.lang.Runnable {
                binding.textStatus.setText("Connecting...")
            })
        }
    }
    override fun discoveryDidTimeout() {
        Timber.i("discoveryDidTimeout")

        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Scanning Timeout. Go back to Main Activity and try again.")

        })
    }

    override fun didConnectDevice(device: RigLeBaseDevice?) {
        Timber.i("didConnectDevice")
        potentialDevice = null
        connectedDevice = device
        // Registering as device observer before runDiscovery ensures discoveryDidComplete reaches
        // this activity and starts the transfer.
        device?.setObserver(this)
        connectedDevice?.runDiscovery()
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Discovering...")
        })
    }

    override fun didDisconnectDevice(btDevice: BluetoothDevice?) {
        Timber.i("didDisconnectDevice")
        // Reached both from the library and from the cancel branch of the button. Only an
        // interrupted transfer, one where updater is still set, plays the failure sound.
        connectedDevice = null
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Disconnected")
            if (updater != null) {
                Sounds.stopSound(Sounds.Firmware.Ambient, true)
                Sounds.stopSound(Sounds.Firmware.Loop)
                Sounds.playSound(Sounds.Firmware.Fail)
                updater = null
            }
        })
    }

    /**
     * Only reports the failure; potentialDevice is kept and the button label is unchanged, so
     * pressing update again starts a new scan.
     */
    override fun deviceConnectionDidFail(device: RigAvailableDeviceData?) {
        Timber.i("deviceConnectionDidFail")
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Connection Failed")
        })
    }
    override fun deviceConnectionDidTimeout(device: RigAvailableDeviceData?) {
        Timber.i("deviceConnectionDidTimeout")
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Connection Timed Out")
        })
    }

    override fun didUpdateValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun discoveryDidComplete(device: RigLeBaseDevice?) {
        // A new update manager is made for each connection, and its observer is set before
        // updateFirmware so progress and status callbacks reach this activity.
        updater = RigFirmwareUpdateManager()
        updater?.setObserver(this)

        // Captures whatever image is available now: the downloaded bytes if the request has
        // already finished, otherwise the bundled resource.
        var firmwareFile = firmwareStream()


        updater?.updateFirmware(connectedDevice, firmwareFile, null, null)
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Connected and Ready. Starting transfer...")
        })
    }

    override fun bluetoothPowerStateChanged(enabled: Boolean) {
        Timber.i("bluetoothPowerStateChanged")
    }

    override fun bluetoothDoesNotSupported() {
        Timber.i("bluetoothDoesNotSupported")
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Bluetooth Smart not supported")
        })
    }

    override fun didUpdateNotifyState(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun didWriteValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun updateProgress(percent: Int) {
        Timber.i("updateProgress: " + percent)
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Progress " + percent + "%")
            binding.progressBar.setProgress(percent)

            // Pitch rises linearly with progress: 0% gives 1.0, 50% gives 1.5 and 100% gives 2.0.
            val pitch = 1 + percent/100.0f
            Sounds.setPitch(Sounds.Firmware.Loop, pitch)

        })
    }

    override fun updateStatus(statusString: String?, errorCode: Int) {
        Timber.i("updateStatus: " + statusString + ", " + errorCode)
        this.runOnUiThread(java.lang.Runnable {
            val errText = "Error: " + errorCode
            // A non-zero code replaces the status text, so code 3 shows "Error: 3"; a code of 0
            // shows the library's status string.
            binding.textStatus.setText(if (errorCode != 0) errText else statusString.toString())

            // Only a clean status switches the button to CANCEL and starts the looping and ambient
            // sounds that updateProgress and the stop paths later adjust.
            if (errorCode == 0) {
                binding.buttonUpdate.setText("CANCEL")
                binding.imageMiddle.visibility = View.VISIBLE
                Sounds.playSound(Sounds.Firmware.Loop, true)
                Sounds.playSound(Sounds.Firmware.Ambient, true, true)
            }
        })
    }

    override fun didFinishUpdate() {
        Timber.i("didFinishUpdate!!")
        this.runOnUiThread(java.lang.Runnable {
            binding.textStatus.setText("Update Complete! Restarting Device.")
            Sounds.stopSound(Sounds.Firmware.Ambient, true)
            Sounds.stopSound(Sounds.Firmware.Loop)
            Sounds.playSound(Sounds.Firmware.Done)
            // Cleared before finish so that onBackPressed and the disconnect callback no longer
            // treat a transfer as running.
            updater = null
            finish()
        })
    }

    // Writes the given text as UTF-8 bytes to firmware.bin in the app's files directory.
    private fun parseFirmware(data: String) {
        val directory = baseContext.filesDir
        val file = File(directory, "firmware.bin")
        file.writeBytes(data.toByteArray())
    }

    private fun downloadFirmware() {
        // A new queue is made for each call; the finished-request listener below stops it after
        // its single request, whether that request succeeded or failed.
        val queue = Volley.newRequestQueue(this)
        var url = "https://www.trainvendor.example/firmware/signed_application.bin"
        if (firmwareType == "Test") {
            url = "https://www.trainvendor.example/firmware/test/signed_application.bin"
        } else if (firmwareType == "Internal") {
            url = "https://www.trainvendor.example/firmware/internal/signed_application.bin"
        }

        // Request a byte response from the provided URL.
        var byteRequest : ByteArrayRequest = ByteArrayRequest(url,
                Response.Listener<ByteArray> { response ->
                    Timber.i("FW Response Size: %s", response.size)
                    // Each successful download replaces the previous image, including one from an
                    // earlier firmware type selection.
                    firmware = response
                    Toast.makeText(this,"Firmware downloaded and ready.", Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener { error ->
                    Timber.e(error, "FW Error")
                    Toast.makeText(this,"Firmware download failed.", Toast.LENGTH_SHORT).show()
                })
        // The queue's threads end once the request is done.
        queue.addRequestFinishedListener<ByteArray> { queue.stop() }
        queue.add(byteRequest)
    }

    // Downloaded firmware if available, otherwise the bundled raw resource, or null if neither exists.
    private fun firmwareStream(): InputStream? {
        if (firmware != null) {
            return ByteArrayInputStream(firmware)
        }

        // getIdentifier returns 0 when no raw resource with this name exists, which leads to the
        // null result.
        var id = getResources().getIdentifier("signed_application", "raw", getPackageName())
        if (id != 0) {
            return resources.openRawResource(id)
        }
        return null
    }

    /**
     * Writes the raw bytes unchanged to firmware2.bin in the app's files directory, replacing any
     * earlier file.
     */
    private fun saveFirmware(response: ByteArray) {
        val directory = baseContext.filesDir
        val file2 = File(directory, "firmware2.bin")
        file2.writeBytes(response)
    }


    private fun getFirmwareInfo() {
        // Instantiate the RequestQueue.
        val queue = Volley.newRequestQueue(this)
        // The response is expected to be a property list, parsed by parseFirmwareInfo.
        val url = "http://www.trainvendor.example/firmware/version.xml"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    Timber.i("FW Response: %s", response)
                    // Failures are only logged, which leaves the release-notes text unchanged.
                    parseFirmwareInfo(response)
                },
                Response.ErrorListener { error ->
                    Timber.e(error, "FW Error")
                })

        // Add the request to the RequestQueue; the queue's threads end once it is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(stringRequest)
    }

    private fun parseFirmwareInfo(plist: String) {
        val parsedInfo: HashMap<String, Any> = HashMap<String, Any>()
        try {
            // PropertyListParser takes bytes, so the response text is encoded as UTF-8 first; a
            // root that is not a dictionary throws ClassCastException below.
            val bytes: ByteArray = plist.toByteArray(Charsets.UTF_8)
// load from byte array
            val rootDict: NSDictionary = PropertyListParser.parse(bytes) as NSDictionary

            Timber.i("We parsed as %s", rootDict.toString())

            // A missing "version" key gives null, and the cast then throws. A non-number value
            // throws ClassCastException. Both are caught below, and description is then not read.
            var version = (rootDict.objectForKey("version") as NSNumber)
            parsedInfo.put("version", version.doubleValue())
            // Stored as a float for display: a version of 2.1 shows as "Firmware v2.1".
            fwVersion = version.floatValue()

            // Reached only when version parsed, so fwVersion can be updated while fwInfo stays
            // null.
            val info = (rootDict.objectForKey("description") as NSString)
            parsedInfo.put("description", info.toString())
            fwInfo = info.toString()


            // Converted only for logging.
            val jrootDict = rootDict.toJavaObject()
            if (jrootDict != null) {
                Timber.i("Java version of prop list: %s", jrootDict.toString())
            }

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
            // Runs whether parsing succeeded or not. Text appears only once a description has been
            // parsed, as version, a blank line, then the description.
            if (fwVersion != null && fwInfo != null) {
                binding.textWhatsNew.setText("Firmware v" + fwVersion + "\n" + "\n" + fwInfo)
            }
        }
    }



}
