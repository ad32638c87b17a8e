/*
 * Checks that a closed hold lets waiters go at its time limit without open, and stays closed.
 */
package com.caltalia.sdk.internal.data.network

import org.junit.Assert.assertTrue
import org.junit.Test

class FirstRegistrationHoldTest {
    @Test
    fun waitersLeaveAtTheDeadlineWithoutOpen() {
        val hold = FirstRegistrationHold()
        hold.close(limitMs = 100)
        val started = System.nanoTime()
        hold.await()
        // 90 ms leaves a margin below the 100 ms limit.
        assertTrue(System.nanoTime() - started >= 90_000_000)
        assertTrue(hold.isClosed)
    }
}
