/*
 * Stores and reads one byte-array marker in Google Play services Block Store under a fixed key.
 * Both read and write first wait for an API availability check on the lazily created client. They
 * then wait for the Block Store task through a private Task extension that resumes the coroutine
 * from listeners run inline. Read returns null when no entry exists for the key.
 */
package com.caltalia.sdk.internal.data

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Block Store implementation. */
class BlockStoreInstallMarkerSource(
    private val context: Context,
) : InstallMarkerSource {

    /**
     * Not created until checkAvailable first touches it, so constructing this class makes no Play
     * services call.
     */
    private val client by lazy { Blockstore.getClient(context) }

    override suspend fun read(): ByteArray? {
        checkAvailable()
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf(KEY))
            .build()
        val result = client.retrieveBytes(request).await()
        // A missing entry yields null, while a failed retrieval throws from await instead.
        return result.blockstoreDataMap[KEY]?.bytes
    }

    override suspend fun write(marker: ByteArray) {
        checkAvailable()
        val request = StoreBytesData.Builder()
            .setKey(KEY)
            .setBytes(marker)
            .setShouldBackupToCloud(false)
            .build()
        client.storeBytes(request).await()
    }

    /**
     * Throws if Play services cannot serve this client, so read and write fail before building any
     * request.
     */
    private suspend fun checkAvailable() {
        val task = GoogleApiAvailability.getInstance()
            .checkApiAvailability(client)
        task.await()
    }

    /**
     * Suspends until this [Task] completes. Throws the task's exception on failure
     * and an [IllegalStateException] on cancellation. Callbacks run inline on [DIRECT].
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnSuccessListener(DIRECT) { if (cont.isActive) cont.resume(it) }
        // The isActive checks stop a late callback from resuming a continuation that is already
        // cancelled or resumed, which would throw.
        addOnFailureListener(DIRECT) { if (cont.isActive) cont.resumeWithException(it) }
        addOnCanceledListener(DIRECT) { if (cont.isActive) cont.resumeWithException(IllegalStateException("Block Store task cancelled")) }
    }

    private companion object {
        const val KEY = "com.caltalia.reinstall"

        /**
         * Runs each listener on the thread that completes the task, instead of on the main thread
         * as the listeners would by default.
         */
        val DIRECT = Executor { it.run() }
    }
}
