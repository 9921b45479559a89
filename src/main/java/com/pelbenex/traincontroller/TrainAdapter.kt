/*
 * Feeds a list of Train objects to a list view and draws each row with a TrainView.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class TrainAdapter(c: Context, trains: List<Train>) : ArrayAdapter<Train>(c, 0, trains) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as a TrainView, and a new one is inflated only when none is
        // given.
        var view = convertView as TrainView?
        if (view == null) {
            view = TrainView.inflate(parent)
        }
        val train = getItem(position)!!
        view.setTrain(train)
        return view
    }
}
