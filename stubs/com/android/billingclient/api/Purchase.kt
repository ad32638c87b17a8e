// Stand-in for Google Play Billing's Purchase, which no registry here serves: only the members
// that PurchaseRecovery reads.
package com.android.billingclient.api

class Purchase(
    val purchaseToken: String,
    val purchaseState: Int,
    val products: List<String>,
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}
