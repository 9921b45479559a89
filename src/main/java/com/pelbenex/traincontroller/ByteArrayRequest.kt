/*
 * Volley GET request that passes the raw response body to the listener as bytes, without decoding
 * it as text.
 */
package com.pelbenex.traincontroller

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class ByteArrayRequest(url: String, listener: Response.Listener<ByteArray>,
        errorListener: Response.ErrorListener) : Request<ByteArray>(Request.Method.GET, url, errorListener) {

    private var mListener: Response.Listener<ByteArray>? = listener

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
        // Cache headers are parsed so Volley can cache the bytes as the server directs.
        return Response.success(response?.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray) {
        mListener?.onResponse(response)
    }
}
