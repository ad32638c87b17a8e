/*
 * Classifies each launch as normal, upgrade or new install, carried by identity resolution
 * results.
 */
package com.caltalia.sdk.internal.domain.model

internal enum class CaltaliaLaunchKind {
    NORMAL,

    UPGRADE,

    NEW_INSTALL,
}
