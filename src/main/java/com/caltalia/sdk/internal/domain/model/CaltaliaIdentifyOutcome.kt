/*
 * Names the three results an identify step can report: unchanged, identified or switched.
 */
package com.caltalia.sdk.internal.domain.model

internal enum class CaltaliaIdentifyOutcome { UNCHANGED, IDENTIFIED, SWITCHED }
