package com.caltalia.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.caltalia.sdk.internal.ServiceLocator
import com.caltalia.sdk.internal.data.BlockStoreInstallMarkerSource
import com.caltalia.sdk.internal.data.InstallMarkerSource
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentifyOutcome
import com.caltalia.sdk.internal.domain.model.CaltaliaSuppliedIds
import com.caltalia.sdk.internal.presentation.CaltaliaActivity
import com.caltalia.sdk.internal.presentation.SessionBoundActivity

/** The SDK's entry for the host app. */
object Caltalia {

    /** Starts the SDK under the ids the host supplies, if any, and opens a session. */
    fun start(
        context: Context,
        userId: String? = null,
        anonymousId: String? = null,
        installationId: String? = null,
        isReinstall: Boolean? = null,
        deviceId: String? = null,
        installMarkerSource: InstallMarkerSource = BlockStoreInstallMarkerSource(context.applicationContext),
    ) {
        val locator = ServiceLocator(context.applicationContext, installMarkerSource)
        ServiceLocator.currentOrNull = locator
        locator.resolution = locator.resolveIdentity(
            CaltaliaSuppliedIds.of(userId, anonymousId, installationId, isReinstall, deviceId)
        )
        locator.newSession()
    }

    /** Identifies the person as [userId]; another person gets a new session. */
    fun identify(userId: String) {
        val locator = started()
        if (locator.identityStore.identify(userId) != CaltaliaIdentifyOutcome.UNCHANGED) locator.newSession()
    }

    /** Logs the person out to a new anonymous id, in a new session. */
    fun logout(anonymousId: String? = null) {
        val locator = started()
        locator.identityStore.logout(anonymousId)
        locator.newSession()
    }

    /** Opens the Caltalia screen for the current session. */
    fun showScreen(context: Context) {
        val session = started().sessions.value ?: return
        val intent = Intent(context, CaltaliaActivity::class.java)
        SessionBoundActivity.bindIntent(intent, session.screenSessionId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun started() = checkNotNull(ServiceLocator.currentOrNull) { "Caltalia.start has not been called" }
}
