package com.caltalia.sdk.internal.domain.model

/**
 * The resolved SDK identity plus the launch kind. [changed] signals the current person
 * changed.
 */
internal data class CaltaliaIdentityResolution(
    val identity: CaltaliaIdentity,
    val launch: CaltaliaLaunchKind,
    val changed: Boolean,
    /** [changed] switched to another user. */
    val switchedUser: Boolean = false,
    /** A stored pending person operation was restored. */
    val restoredPersonPending: Boolean = false,
    /** A legacy v1 device_id that has not been saved yet. */
    val unsavedLegacyDeviceId: String? = null,
    /** The legacy device_id is dropped. */
    val dropsLegacyDeviceId: Boolean = false,
)
