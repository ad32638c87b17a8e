package com.caltalia.sdk.storage

import com.caltalia.sdk.CaltaliaIdentityVersion

/**
 * Persistence for the identity version.
 */
internal interface IdentityVersionStorage {

    /** `null` when nothing readable is persisted yet. */
    fun read(): CaltaliaIdentityVersion?

    fun write(version: CaltaliaIdentityVersion)
}
