/*
 * Captures one SessionComponent from a StateFlow of sessions so a screen can later check for that
 * exact instance, compared with ===, or wait until it stops being current.
 */
package com.caltalia.sdk.internal.presentation

import com.caltalia.sdk.internal.SessionComponent
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

internal class ScreenSessionBinding private constructor(
    val session: SessionComponent,
    private val sessions: StateFlow<SessionComponent?>,
) {

    fun isCurrent(): Boolean = sessions.value === session && session.coroutineScope.isActive

    suspend fun awaitEnd() {
        // Resumes once the flow holds null or another instance, and returns at once if that is
        // already so.
        sessions.first { current -> current !== session }
    }

    companion object {
        fun create(sessions: StateFlow<SessionComponent?>, screenSessionId: String?): ScreenSessionBinding? {
            val session = sessions.value ?: return null
            return if (screenSessionId == session.screenSessionId && session.coroutineScope.isActive) {
                ScreenSessionBinding(session, sessions)
            } else {
                null
            }
        }
    }
}
