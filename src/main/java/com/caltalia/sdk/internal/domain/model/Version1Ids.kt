/*
 * Pairs a required user id with a device id that may be null.
 */
package com.caltalia.sdk.internal.domain.model

internal data class Version1Ids(
    val deviceId: String?,
    val userId: String,
)
