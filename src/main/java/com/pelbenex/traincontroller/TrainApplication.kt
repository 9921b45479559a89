/*
 * Plants a Timber debug tree at startup so the app's Timber log calls are printed.
 */
package com.pelbenex.traincontroller

import androidx.multidex.MultiDexApplication

import timber.log.Timber

class TrainApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        Timber.plant(Timber.DebugTree())
    }
}
