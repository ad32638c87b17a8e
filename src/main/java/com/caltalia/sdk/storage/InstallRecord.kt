package com.caltalia.sdk.storage

internal data class InstallRecord(
    val state: InstallState,
    val installationId: String? = null,
    val restoredAnonymousId: String? = null,
    val restoredUserId: String? = null,
    val reinstallReported: Boolean = false,
    val legacyDeviceId: String? = null,
    val hostReinstall: Boolean? = null,
) {

    /** Whether an id of a previous person was restored for this install. */
    val restoredPerson: Boolean
        get() = restoredAnonymousId != null || restoredUserId != null

    /**
     * Clears only the restored ids, so restoredPerson becomes false while the other fields are
     * kept.
     */
    fun personSettled(): InstallRecord = copy(restoredAnonymousId = null, restoredUserId = null)
}
