package com.caltalia.sdk.internal.data

import com.caltalia.sdk.CaltaliaLog
import com.caltalia.sdk.storage.InstallRecord
import com.caltalia.sdk.storage.InstallRecordStorage
import com.caltalia.sdk.storage.InstallState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Settles whether this install is a reinstall on this device, and holds the legacy device id
 * until the first registration.
 */
internal class ReinstallRepository(
    private val installRecords: InstallRecordStorage,
    private val markers: InstallMarkerSource,
    private val identityStore: IdentityStore,
    private val scope: CoroutineScope,
) {
    private var check: Job? = null

    @Volatile
    private var heldLegacyDeviceId: String? = null

    /**
     * Runs the reinstall check in [scope] while the stored record is PENDING: a new install, or a
     * check that could not finish at an earlier launch. Other records are settled already.
     */
    fun start(newInstall: Boolean, restoredPersonPending: Boolean, legacyDeviceId: String?, installationId: String) {
        heldLegacyDeviceId = legacyDeviceId
        val record = runCatching { installRecords.read() }.getOrNull()
        if (record?.state != InstallState.PENDING) return
        CaltaliaLog.log("Reinstall check (new install: $newInstall)")
        check?.cancel()
        check = scope.launch {
            try {
                // A marker that holds this installation's own id was written by an earlier,
                // unfinished check of this install.
                val marker = markers.read()?.let { String(it) }
                val reinstall = marker != null && marker != installationId
                markers.write(installationId.toByteArray())
                if (reinstall && restoredPersonPending) identityStore.dropRestoredPerson()
                settle(if (reinstall) InstallState.REINSTALL else InstallState.FIRST_INSTALL, null, installationId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The record stays PENDING, so the next launch checks again.
                CaltaliaLog.logE("Reinstall check failed: ${e.message}")
            }
        }
    }

    /** The host's ids decide instead of the check. */
    fun prepareForHostIds() {
        check?.cancel()
        check = null
    }

    fun useHostValue(isReinstall: Boolean?, installationId: String, legacyDeviceId: String?) {
        heldLegacyDeviceId = legacyDeviceId
        if (isReinstall == null) return
        settle(if (isReinstall) InstallState.REINSTALL else InstallState.FIRST_INSTALL, isReinstall, installationId)
    }

    /** The id held for the first registration, else the one the record keeps. */
    fun legacyDeviceId(): String? =
        heldLegacyDeviceId ?: runCatching { installRecords.read()?.legacyDeviceId }.getOrNull()

    fun forgetLegacyDeviceId() {
        heldLegacyDeviceId = null
        runCatching { installRecords.update(null) { it.copy(legacyDeviceId = null) } }
            .onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
    }

    private fun settle(state: InstallState, hostReinstall: Boolean?, installationId: String) {
        runCatching {
            installRecords.update(InstallRecord(state, installationId)) {
                it.copy(state = state, hostReinstall = hostReinstall ?: it.hostReinstall).personSettled()
            }
        }.onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
    }
}
