/*
 * Shows the settings screen for one train. The train id comes in as an intent extra in onCreate.
 * The activity binds to the TrainManager service in onStart, and once connected it looks up the
 * train and places a TrainSettingsFragment over the whole content area. The binding is released in
 * onStop, so the fragment is replaced each time the service connects after a start. Leaving by the
 * up button or by back returns the same id to the caller as an OK result. The fragment reports
 * name changes, which become the window title.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class TrainSettingsActivity : AppCompatActivity(), TrainSettingsFragment.OnFragmentInteractionListener {

    private var trainManager: TrainManager? = null
    private var train: Train? = null
    /**
     * Stays INVALID_ID when the launching intent has no id. That value is still passed to getTrain
     * and handed back to the caller.
     */
    private var trainID: Int = Train.INVALID_ID

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            trainManager = (service as TrainManager.LocalBinder).service
            train = trainManager!!.getTrain(trainID)
            val newFragment = TrainSettingsFragment.newInstance(train)

            // commitAllowingStateLoss lets the swap go through even if the connection callback
            // arrives after the activity's state has been saved.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, newFragment)
                .commitAllowingStateLoss()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            trainManager = null
            train = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(Train.TRAIN_ID, Train.INVALID_ID)
        if (id != Train.INVALID_ID) {
            trainID = id
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()

        Intent(this, TrainManager::class.java).also { intent ->
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bindService call in onStart, so each start/stop cycle holds exactly one
        // binding.
        unbindService(mServiceConnection)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                val returnIntent = Intent()
                returnIntent.putExtra(Train.TRAIN_ID, trainID)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does the same as the up button, so the caller receives the id whichever way the screen is
     * left.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra(Train.TRAIN_ID, trainID)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onFragmentInteraction(newName: String) {
        updateTitle(newName)
    }

    private fun updateTitle(newName: String) {
        title = "\'$newName\' Settings"
    }
}
