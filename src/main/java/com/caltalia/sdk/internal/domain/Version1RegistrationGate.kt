package com.caltalia.sdk.internal.domain

import kotlinx.coroutines.CompletableDeferred

/**
 * Read view over a person registration that may be starting.
 *
 * The deferred passed to [runLaunchRegistration] is completed even if the registration fails,
 * so callers may await without risking a hang.
 */
internal class Version1RegistrationGate(
    private val isPending: () -> Boolean,
) {
    @Volatile
    private var launchRegistration: CompletableDeferred<Unit>? = null

    /**
     * When a registration is pending, stores and returns a new deferred that awaiters
     * wait on; null when there is nothing to wait for.
     */
    fun closeIfPending(): CompletableDeferred<Unit>? {
        if (!isPending()) return null
        // Each call replaces the stored deferred; an older one is then completed only through
        // runLaunchRegistration.
        return CompletableDeferred<Unit>().also { launchRegistration = it }
    }

    /**
     * Runs [registration] and completes [closed] afterwards, whether it succeeds or fails.
     */
    suspend inline fun <T> runLaunchRegistration(
        closed: CompletableDeferred<Unit>?,
        registration: suspend () -> T,
    ): T =
        try {
            registration()
        } finally {
            // Runs on failure or cancellation too, so awaiters cannot hang.
            closed?.complete(Unit)
        }

    /** Completes the stored deferred, releasing its awaiters. */
    fun open() {
        // The completed deferred stays stored, so later awaits return at once.
        launchRegistration?.complete(Unit)
    }

    /** Waits for a launch registration to finish; a no-op when none is pending. */
    suspend fun awaitLaunchRegistration() {
        launchRegistration?.await()
    }

    suspend inline fun <T> afterLaunchRegistration(read: () -> T): T {
        // The read happens only after any pending launch registration has finished.
        awaitLaunchRegistration()
        return read()
    }
}
