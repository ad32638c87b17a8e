/*
 * Drives PurchaseRecovery through one attempt's steps: begin, prepare with the tokens already
 * owned, launched, and select, which picks the purchase the attempt made. The cases check which
 * purchases select passes over and when it returns nothing.
 */
package com.caltalia.sdk.internal

import com.android.billingclient.api.Purchase
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PurchaseRecoveryTest {
    private val recovery = PurchaseRecovery()

    private fun purchase(token: String, product: String = "pro", state: Int = Purchase.PurchaseState.PURCHASED) =
        Purchase(token, state, listOf(product))

    @Test
    fun selectsTheSingleNewPurchaseOfALaunchedAttempt() {
        val attempt = recovery.begin("pro", oldToken = "old")!!
        // While an attempt is open, a second begin returns null.
        assertNull(recovery.begin("other", null))
        val fresh = purchase("new")
        // Only fresh passes every filter: the others carry the old token, an owned token, another
        // product, or a state other than PURCHASED.
        val purchases = listOf(purchase("old"), purchase("owned"), purchase("x", "other"), purchase("p", state = 2), fresh)
        recovery.prepare(attempt, setOf("owned"))
        // Not launched yet.
        assertNull(recovery.select(attempt, purchases))
        recovery.launched(attempt)
        assertSame(fresh, recovery.select(attempt, purchases))
        // Two new candidates give null, so select needs exactly one.
        assertNull(recovery.select(attempt, purchases + purchase("second")))
    }

    @Test
    fun selectsNothingWithoutATokenSnapshotOrForAStaleAttempt() {
        val stale = recovery.begin("pro", null)!!
        recovery.launched(stale)
        // An attempt never prepared with a token snapshot selects nothing, even after launch.
        assertNull(recovery.select(stale, listOf(purchase("new"))))
        recovery.finish(stale) {}

        val attempt = recovery.begin("pro", null)!!
        recovery.prepare(attempt, emptySet())
        recovery.launched(attempt)
        // After finish, the old attempt stays stale and selects nothing, even while a newer
        // attempt is ready.
        assertNull(recovery.select(stale, listOf(purchase("new"))))
    }
}
