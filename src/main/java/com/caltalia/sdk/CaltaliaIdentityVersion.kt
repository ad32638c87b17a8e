/*
 * Declares two internal identity versions, V1 and V2, carrying no data.
 */
package com.caltalia.sdk

internal enum class CaltaliaIdentityVersion {
    V1,
    V2
}
