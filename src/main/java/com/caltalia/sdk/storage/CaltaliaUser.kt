package com.caltalia.sdk.storage

/** The user that the V1 SDK stored. */
internal data class CaltaliaUser(val userId: String)
