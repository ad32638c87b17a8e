package com.caltalia.sdk.internal.data

/** Reads and writes an install marker. */
interface InstallMarkerSource {
    /**
     * Null means no marker is available.
     */
    suspend fun read(): ByteArray?
    suspend fun write(marker: ByteArray)
}
