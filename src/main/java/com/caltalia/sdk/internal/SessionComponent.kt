package com.caltalia.sdk.internal

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One session of the current person. Its scope is cancelled when the session is replaced. */
internal class SessionComponent(
    val screenSessionId: String = UUID.randomUUID().toString(),
    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
)
