/*
 * Holds the known trains in insertion order and finds them by Bluetooth address, by device or by
 * numeric id.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice

import java.util.Random

class TrainList {

    private var trains: MutableList<Train> = mutableListOf()

    @JvmOverloads
    fun addTrain(train:Train? = null) {
        val added = train ?: Train()
        // Ids are random 16-bit values from 0 to 65535 and replace any id the train had; with a
        // repeated id, getByID returns the earlier train.
        added.id = Random().nextInt() and 0xffff
        trains.add(added)
    }

    fun trainID(train: Train): Int? {
        return train.id
    }

    fun getByAddress(address:String) : Train? {
        for(train in trains)
            if (train.device?.getAddress() == address)
                return train

        return null
    }

    fun getByDevice(device: BluetoothDevice) : Train? {
        for(train in trains)
            if (train.device == device)
                return train

        return null
    }

    fun getByID(id: Int?) : Train? {
        for(train in trains)
            if (train.id == id)
                return train

        return null
    }

    fun clear() {
        trains.clear()
    }

    /**
     * Returns a copy, so callers cannot change the internal list through it.
     */
    val list : List<Train>
        get() =  trains.toList()
}
