package com.caltalia.sdk.internal.data.network

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds callers in [await] while closed. Waiters are released by [open] or, at the latest,
 * once the deadline set by [close] has passed.
 */
internal class FirstRegistrationHold(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    @Volatile
    private var gate: CountDownLatch? = null

    @Volatile
    private var deadline = 0L

    val isClosed: Boolean
        get() = gate != null

    @Synchronized
    fun close(limitMs: Long = LIMIT_MS) {
        // Closing again moves the deadline but keeps an unreleased latch, so one open call
        // releases every earlier waiter.
        deadline = now() + limitMs
        if (gate == null) gate = CountDownLatch(1)
    }

    @Synchronized
    fun open() {
        gate?.countDown()
        gate = null
    }

    fun await() {
        // Reads the latch once; open counts it down before clearing the field, so a waiter holding
        // it is still released.
        val current = gate ?: return
        val left = deadline - now()
        if (left <= 0) return
        try {
            current.await(left, TimeUnit.MILLISECONDS)
        } catch (exc: InterruptedException) {
            // Restores the interrupt flag and lets the request proceed.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        const val LIMIT_MS = 10_000L
    }
}
