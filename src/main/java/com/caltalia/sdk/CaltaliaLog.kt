package com.caltalia.sdk

import android.util.Log

/** The SDK's log, under one tag. */
internal object CaltaliaLog {
    private const val TAG = "Caltalia"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logE(message: String) {
        Log.e(TAG, message)
    }
}
