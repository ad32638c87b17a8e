package com.caltalia.sdk.internal.domain.model

/**
 * IDs and identity signals supplied by the host app.
 */
internal data class CaltaliaSuppliedIds(
    val userId: String? = null,
    val anonymousId: String? = null,
    val installationId: String? = null,
    /** Whether the host app reports a reinstall, if known. */
    val isReinstall: Boolean? = null,
    /** The legacy v1 device_id. */
    val deviceId: String? = null,
) {
    /** Both the installation id and the anonymous id are supplied. */
    val suppliesAllIds: Boolean get() = installationId != null && anonymousId != null

    /**
     * Blank strings become null here, so "  " counts as absent and makes suppliesAllIds false. The
     * primary constructor skips this and keeps blanks.
     */
    companion object {
        /** Builds supplied ids, treating blank strings as absent. */
        fun of(
            userId: String? = null,
            anonymousId: String? = null,
            installationId: String? = null,
            isReinstall: Boolean? = null,
            deviceId: String? = null,
        ): CaltaliaSuppliedIds =
            CaltaliaSuppliedIds(
                userId = userId.takeUnless { it.isNullOrBlank() },
                anonymousId = anonymousId.takeUnless { it.isNullOrBlank() },
                installationId = installationId.takeUnless { it.isNullOrBlank() },
                isReinstall = isReinstall,
                deviceId = deviceId.takeUnless { it.isNullOrBlank() },
            )
    }
}
