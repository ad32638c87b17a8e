/*
 * OkHttp interceptor that blocks every request whose path contains "/v4/" and does not end in
 * "/customers" or "/subscriptions" until the shared hold opens or its deadline passes.
 */
package com.caltalia.sdk.internal.data.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Holds non-registration v4 calls while the hold is closed.
 */
internal class FirstRegistrationHoldInterceptor(
    private val hold: FirstRegistrationHold,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val path = chain.request().url.encodedPath
        val isRegistration = path.endsWith("/customers") ||
            path.endsWith("/subscriptions")
        // For example, ".../v4/customers" proceeds at once, while another v4 path blocks this
        // OkHttp thread in hold.await().
        if (path.contains("/v4/") && !isRegistration) hold.await()
        return chain.proceed(chain.request())
    }
}
