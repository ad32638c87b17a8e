package com.caltalia.sdk.internal.domain.model

/**
 * The identity the SDK is running under.
 */
internal data class CaltaliaIdentity(
    val installationId: String,
    val anonymousId: String,
    val userId: String?,
) {
    /** The id an identified request is attributed to. */
    val currentId: String get() = userId ?: anonymousId

    /** Base request params that identify the current person. */
    val requestParams: Map<String, String>
        get() = mapOf("installation_id" to installationId, "anonymous_id" to anonymousId)

    /**
     * Unlike requestParams, this also carries userId; deviceId stays null, so these ids always
     * take the v2 form.
     */
    val requestIds: RequestIds
        get() = RequestIds(
            installationId = installationId,
            anonymousId = anonymousId,
            userId = userId,
        )
}
