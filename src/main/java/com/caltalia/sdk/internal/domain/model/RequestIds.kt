package com.caltalia.sdk.internal.domain.model

/** Request ids: the legacy `device_id` (v1) or `installation_id` +
 *  `anonymous_id` (v2). [userId] is the identified person, if any. */
internal data class RequestIds(
    val deviceId: String? = null,
    val installationId: String? = null,
    val anonymousId: String? = null,
    val userId: String? = null,
) {
    /**
     * A non-null deviceId means v1 even if v2 ids are also set.
     */
    val isVersion1: Boolean get() = deviceId != null

    val requestParams: Map<String, String>
        get() =
            if (deviceId != null) {
                mapOf("device_id" to deviceId)
            } else {
                // Missing v2 ids are sent as empty strings, so both keys are always present.
                mapOf(
                    "installation_id" to (installationId ?: ""),
                    "anonymous_id" to (anonymousId ?: ""),
                )
            }

    /** The identified user id for v2 ids; null for v1. */
    val identifiedUserId: String? get() = if (!isVersion1) userId else null
}
