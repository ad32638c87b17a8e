package com.caltalia.sdk.storage

/** State kept in an [InstallRecord]. */
internal enum class InstallState {

    PENDING,

    FIRST_INSTALL,

    REINSTALL,

    EXISTING,
}
