/*
 * Builds the SDK's objects for one start and joins them by handing each the same shared parts. The
 * SharedPreferences storage and the install record file are shared by the identity store and the
 * reinstall repository, and one registration hold is shared by the identity use case and the HTTP
 * client's interceptor. After constructing it, a caller publishes it in currentOrNull, stores the
 * resolved identity in resolution and calls newSession. From then on, identify and logout replace
 * the session through newSession.
 */
package com.caltalia.sdk.internal

import android.content.Context
import com.caltalia.sdk.internal.data.IdentityStore
import com.caltalia.sdk.internal.data.InstallMarkerSource
import com.caltalia.sdk.internal.data.ReinstallRepository
import com.caltalia.sdk.internal.data.network.FirstRegistrationHold
import com.caltalia.sdk.internal.data.network.FirstRegistrationHoldInterceptor
import com.caltalia.sdk.internal.domain.ResolveIdentityUseCase
import com.caltalia.sdk.internal.domain.Version1RegistrationGate
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentityResolution
import com.caltalia.sdk.storage.FileIdentityVersionStorage
import com.caltalia.sdk.storage.FileInstallRecordStorage
import com.caltalia.sdk.storage.Storage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/** Creates the SDK's parts and joins them. */
internal class ServiceLocator(context: Context, installMarkerSource: InstallMarkerSource) {

    /**
     * SupervisorJob keeps one failed child, such as a reinstall check, from cancelling the others;
     * Main.immediate runs a launch at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * A backup restores these values; the install record and the identity version below are kept
     * apart from them.
     */
    private val storage = Storage(context)

    // The install record and the identity version lie where a backup does not restore them.
    private val installRecords = FileInstallRecordStorage { context.noBackupFilesDir }

    /**
     * Read only on first use by the lambdas below. A package never updated since install has equal
     * times, e.g. 1000 and 1000 give a fresh install, while a later update to 2000 does not.
     */
    private val packageInfo by lazy { context.packageManager.getPackageInfo(context.packageName, 0) }

    val identityStore = IdentityStore(
        storage = storage,
        installRecords = installRecords,
        versions = FileIdentityVersionStorage { context.noBackupFilesDir },
        isFreshPackageInstall = { packageInfo.firstInstallTime == packageInfo.lastUpdateTime },
        // The restored person's cached data; the ids that resolve stored stay.
        clearUserData = { storage.submittedPushToken = null },
        firstInstallTimeMillis = { packageInfo.firstInstallTime },
    )

    /**
     * Gets the same installRecords instance as the identity store, so both read and update one
     * record file.
     */
    val reinstallRepository = ReinstallRepository(installRecords, installMarkerSource, identityStore, scope)

    /**
     * The interceptor on httpClient waits on this same hold, so opening it here releases held
     * requests.
     */
    val firstRegistrationHold = FirstRegistrationHold()

    val resolveIdentity = ResolveIdentityUseCase(identityStore, reinstallRepository, firstRegistrationHold)

    /**
     * The lambda reads the pending flag on every call rather than capturing it once.
     */
    val version1RegistrationGate = Version1RegistrationGate { identityStore.isVersion1RegistrationPending }

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(FirstRegistrationHoldInterceptor(firstRegistrationHold))
        .build()

    /** The launch identity that start resolved. */
    var resolution: CaltaliaIdentityResolution? = null

    /**
     * Written only by newSession; others see it read-only through sessions.
     */
    private val mutableSessions = MutableStateFlow<SessionComponent?>(null)
    val sessions: StateFlow<SessionComponent?> = mutableSessions

    /** Opens a new session; the one it replaces ends with its scope. */
    fun newSession() {
        val replaced = mutableSessions.value
        // The new session is published before the old scope is cancelled, so the value never drops
        // back to null; on the first call nothing is replaced.
        mutableSessions.value = SessionComponent()
        replaced?.coroutineScope?.cancel()
    }

    companion object {
        /**
         * Volatile makes a locator set by start on one thread visible to readers on others; each
         * start replaces it.
         */
        @Volatile
        var currentOrNull: ServiceLocator? = null
    }
}
