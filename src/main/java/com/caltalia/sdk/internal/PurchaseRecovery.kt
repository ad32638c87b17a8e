/*
 * Tracks at most one purchase attempt at a time and decides which billing purchases belong to it.
 * begin creates the attempt, prepare records the tokens already owned before launch plus any
 * replaced products, launched marks the flow as started, and select then picks the single new
 * purchased token. Timeout and launch jobs are bound to the attempt and cancelled when rebound,
 * finished or reset. Every method that touches state synchronizes on the instance and ignores
 * calls for an attempt that is no longer current.
 */
package com.caltalia.sdk.internal

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Job

internal class PurchaseRecovery {
    /**
     * Attempt is a plain class, so the equality checks below compare identity, and a new attempt
     * with the same values never matches an old one.
     */
    class Attempt(
        val productId: String,
        val oldToken: String?,
        val deferred: Boolean
    )

    /**
     * Immutable snapshot replaced wholesale through copy; tokens stays null until prepare supplies
     * the pre-launch token set.
     */
    private data class State(
        val attempt: Attempt,
        val tokens: Set<String>? = null,
        val launched: Boolean = false,
        val replacedProducts: Set<String> = emptySet(),
        val timeout: Job? = null,
        val launch: Job? = null
    )

    private var state: State? = null

    @get:Synchronized
    val current: Attempt? get() = state?.attempt

    @Synchronized
    fun begin(
        productId: String,
        oldToken: String?,
        deferred: Boolean = false
    ): Attempt? {
        // Only one attempt may exist, so callers get null until finish or reset clears the current
        // one.
        if (state != null) return null

        val attempt = Attempt(productId, oldToken, deferred)
        state = State(attempt)
        return attempt
    }

    @Synchronized
    fun prepare(
        attempt: Attempt,
        tokens: Set<String>?,
        replacedProducts: Set<String> = emptySet()
    ) {
        val currentState = state ?: return
        if (currentState.attempt == attempt) {
            state = currentState.copy(
                tokens = tokens?.toSet(),
                replacedProducts = replacedProducts.toSet()
            )
        }
    }

    @Synchronized
    fun launched(attempt: Attempt) {
        val currentState = state ?: return
        if (currentState.attempt == attempt) state = currentState.copy(launched = true)
    }

    @Synchronized
    fun isCurrent(attempt: Attempt): Boolean = state?.attempt == attempt

    @Synchronized
    fun select(attempt: Attempt, purchases: List<Purchase>): Purchase? {
        val currentState = state ?: return null
        // Before launched is called, no purchase is selected for the attempt.
        if (currentState.attempt != attempt || !currentState.launched) return null

        // Without the pre-launch token set, no purchase can be shown to be new, so nothing is
        // selected.
        val oldTokens = currentState.tokens ?: return null
        return purchases
            .filter { matchesCandidate(attempt, it) && it.purchaseToken !in oldTokens }
            .distinctBy { it.purchaseToken }
            .singleOrNull()
    }

    @Synchronized
    private fun matchesCandidate(attempt: Attempt, purchase: Purchase): Boolean {
        return purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                matchesListener(attempt, purchase)
    }

    @Synchronized
    fun matchesListener(attempt: Attempt, purchase: Purchase): Boolean {
        val currentState = state ?: return false
        if (currentState.attempt != attempt) return false

        // Deferred replacements may report one of the replaced products instead of the target one
        val matchingProduct = purchase.products.contains(attempt.productId) ||
                (attempt.deferred &&
                currentState.replacedProducts.any { purchase.products.contains(it) })
        // The token being replaced is never reported as the new purchase.
        if (!matchingProduct || purchase.purchaseToken == attempt.oldToken) return false

        val oldTokens = currentState.tokens
        // Unlike select, a null token set here accepts any matching purchase.
        return oldTokens == null || purchase.purchaseToken !in oldTokens
    }

    fun bindTimeout(attempt: Attempt, job: Job): Boolean = bind(attempt, job, timeout = true)

    fun bindLaunch(attempt: Attempt, job: Job): Boolean = bind(attempt, job, timeout = false)

    @Synchronized
    private fun bind(attempt: Attempt, job: Job, timeout: Boolean): Boolean {
        // A job bound to a stale attempt is cancelled at once, so it cannot outlive that attempt.
        val currentState = state?.takeIf { it.attempt == attempt } ?: run {
            job.cancel()
            return false
        }
        val oldJob = if (timeout) currentState.timeout else currentState.launch
        // Rebinding cancels the previous job of the same kind before replacing it.
        oldJob?.cancel()
        state = if (timeout) {
            currentState.copy(timeout = job)
        } else {
            currentState.copy(launch = job)
        }
        return true
    }

    @Synchronized
    fun finish(attempt: Attempt, cleanup: () -> Unit): Boolean {
        if (state?.attempt != attempt) return false

        state?.timeout?.cancel()
        state?.launch?.cancel()
        // cleanup runs under the lock before state is cleared, so isCurrent still reports the
        // attempt during it.
        cleanup()
        state = null
        return true
    }

    @Synchronized
    fun reset() {
        // Unlike finish, this clears any attempt unconditionally and runs no cleanup.
        state?.timeout?.cancel()
        state?.launch?.cancel()
        state = null
    }
}
