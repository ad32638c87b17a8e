package com.caltalia.sdk.storage

/**
 * Persistence for the install record. An unreadable record is treated as absent.
 */
internal interface InstallRecordStorage {

    /** The persisted record, `null` when there is none. */
    fun read(): InstallRecord?

    /** Persists [record]. */
    fun write(record: InstallRecord)

    /**
     * Read-modify-write: applies [transform] to the stored record, or to [fallback] when
     * none can be read, and writes the result only when it changed.
     */
    fun update(fallback: InstallRecord?, transform: (InstallRecord) -> InstallRecord): InstallRecord? {
        // A read that throws counts as no record, so fallback is used; with neither, nothing is
        // written and null is returned.
        val current = runCatching { read() }.getOrNull() ?: fallback ?: return null
        val next = transform(current)
        // Data class equality: an unchanged record causes no write.
        if (next != current) {
            write(next)
        }
        return next
    }
}
