/*
 * Works out the installation id, anonymous id and user id on each launch, covering normal
 * launches, upgrades from the V1 identity scheme and installs that find restored data. resolve
 * reads the install record, the stored ids and the identity version, picks a launch kind, merges
 * in any ids the caller supplied, writes the record, ids and version, and publishes the result as
 * current. identify, logout and dropRestoredPerson then change current and the stored ids, and
 * each calls markSyncPending. That bumps a revision which markSynced checks before it clears the
 * pending flag. resolve should run first, because identify and dropRestoredPerson do nothing while
 * current is null.
 */
package com.caltalia.sdk.internal.data

import com.caltalia.sdk.CaltaliaIdentityVersion
import com.caltalia.sdk.CaltaliaLog
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentifyOutcome
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentity
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentityResolution
import com.caltalia.sdk.internal.domain.model.CaltaliaLaunchKind
import com.caltalia.sdk.internal.domain.model.CaltaliaSuppliedIds
import com.caltalia.sdk.internal.domain.model.Version1Ids
import com.caltalia.sdk.storage.IdentityVersionStorage
import com.caltalia.sdk.storage.InstallRecord
import com.caltalia.sdk.storage.InstallRecordStorage
import com.caltalia.sdk.storage.InstallState
import com.caltalia.sdk.storage.Storage
import java.util.UUID

/**
 * makeId defaults to a random UUID string. firstInstallTimeMillis defaults to null, which keeps
 * registeredBeforeInstall false. isFreshPackageInstall is only consulted when no usable install
 * record exists.
 */
internal class IdentityStore(
    private val storage: Storage,
    private val installRecords: InstallRecordStorage,
    private val versions: IdentityVersionStorage,
    private val isFreshPackageInstall: () -> Boolean,
    private val clearUserData: () -> Unit,
    private val makeId: () -> String = { UUID.randomUUID().toString() },
    private val firstInstallTimeMillis: () -> Long? = { null },
) {

    // Volatile so that unsynchronized readers such as isReinstallReportSuppressed see the latest
    // identity. It is null until resolve runs.
    @Volatile
    var current: CaltaliaIdentity? = null
        private set

    // Ids taken from restored data that the reinstall check has not confirmed yet.
    // resolveSupplied, suppressReinstallReport and dropRestoredPerson clear it.
    private var restoredPerson: RestoredPerson? = null
    // Goes up by one on each markSyncPending, so a sync that started at an older revision cannot
    // clear the pending flag.
    private var syncRevision = 0L

    val isSyncPending: Boolean get() = storage.identitySyncPending

    // False before resolve. Otherwise true only when the current installation id equals the one
    // stored as suppressed.
    val isReinstallReportSuppressed: Boolean
        get() {
            val installationId = current?.installationId ?: return false
            return installationId == storage.reinstallReportSuppressedInstallationId
        }

    @get:Synchronized
    val pendingRevision: Long get() = syncRevision

    // Callers should pass the identity and revision captured when their sync started. For example,
    // a sync starts at revision 3, identify bumps it to 4, and then markSynced(expected, 3) leaves
    // the flag pending. The defaults read both values at call time, so they always match.
    @Synchronized
    fun markSynced(expected: CaltaliaIdentity? = current, revision: Long = pendingRevision) {
        if (current == expected && syncRevision == revision) {
            storage.identitySyncPending = false
        }
    }

    @Synchronized
    fun markSyncPending() {
        syncRevision++
        storage.identitySyncPending = true
    }

    @Synchronized
    fun resolve(supplied: CaltaliaSuppliedIds): CaltaliaIdentityResolution {
        var installRecordLost = false
        // A read that throws, or a record with no installationId, counts as lost and the record is
        // treated as null. A lost record leads to a NEW_INSTALL with EXISTING state instead of
        // PENDING.
        val record = runCatching { installRecords.read() }
            .onFailure {
                installRecordLost = true
                CaltaliaLog.logE("Install record can't be read: ${it.message}")
            }.getOrNull()
            ?.takeIf { record ->
                if (record.installationId == null) installRecordLost = true
                record.installationId != null
            }
        val storedAnonymousId = storage.anonymousId.nonBlank()
        val storedUserId = storage.identifiedUserId.nonBlank()

        // When the caller supplies every id, the separate path below decides everything and none
        // of the branches here run.
        if (supplied.suppliesAllIds) {
            return resolveSupplied(supplied, record, storedAnonymousId, storedUserId)
        }

        var launch: CaltaliaLaunchKind
        var pending: InstallRecord
        var restoredUnverified: RestoredPerson? = null
        var anonymousId = storedAnonymousId
        var userId: String? = storedUserId
        var version1LoggedOut = false

        val upgradeVersion1DeviceId = storage.deviceId.nonBlank()
        // The supplied installation id is the stored device id and no other user is registered under it
        val version2AlreadyRegistered =
            upgradeVersion1DeviceId == supplied.installationId &&
                storage.caltaliaUser?.userId.nonBlank().let { it == null || it == upgradeVersion1DeviceId }
        // If the install time can't be read it is null, and registeredBeforeInstall then stays
        // false.
        val installTime = runCatching { firstInstallTimeMillis() }.getOrNull()
        // Holds when the host logs in with the V1 device id as the user id while that device id is
        // already the V2 installation id.
        val version1Switch = upgradeVersion1DeviceId != null &&
            version2AlreadyRegistered && supplied.userId == upgradeVersion1DeviceId
        // The last registration happened before this package was first installed
        val registeredBeforeInstall = storage.lastRegistration > 0L &&
            installTime != null && installTime > 0L && storage.lastRegistration < installTime
        val identityVersion = readVersion()
        when {
            // A record exists and the version is not V1; a version that can't be read counts here
            // as well. A PENDING record that holds restored ids keeps them as candidates until the
            // reinstall check runs.
            record != null && identityVersion != CaltaliaIdentityVersion.V1 -> {
                launch = CaltaliaLaunchKind.NORMAL
                pending = record
                if (record.restoredPerson && record.state == InstallState.PENDING) {
                    restoredUnverified = RestoredPerson(record.restoredAnonymousId, record.restoredUserId)
                }
            }

            // A record exists but V1 was the last version written, so the legacy device id is
            // attached to the existing record.
            record != null -> {
                launch = CaltaliaLaunchKind.UPGRADE
                pending = record.copy(legacyDeviceId = upgradeVersion1DeviceId)
                version1LoggedOut = storage.version1LoggedOut
                val person = version1Person(
                    upgradeVersion1DeviceId, anonymousId, userId,
                    version1LoggedOut, version1Switch,
                )
                anonymousId = person.first
                userId = person.second
            }

            // There is no record but there is a V1 device id, and either V1 was written last or
            // nothing was ever written on a package that was not freshly installed and did not
            // register before install. This counts as an upgrade with a new installation id.
            upgradeVersion1DeviceId != null &&
                (identityVersion == CaltaliaIdentityVersion.V1 ||
                    storage.idsIdentityVersion == null && !isFreshPackageInstall() &&
                    !registeredBeforeInstall) -> {
                launch = CaltaliaLaunchKind.UPGRADE
                pending = InstallRecord(
                    state = InstallState.EXISTING,
                    installationId = makeId(),
                    legacyDeviceId = upgradeVersion1DeviceId,
                )
                version1LoggedOut = storage.version1LoggedOut
                val person = version1Person(
                    upgradeVersion1DeviceId, anonymousId, userId,
                    version1LoggedOut, version1Switch,
                )
                anonymousId = person.first
                userId = person.second
            }

            // The record could not be read. The launch counts as a new install with EXISTING
            // state, so no reinstall check is pending for it.
            installRecordLost -> {
                launch = CaltaliaLaunchKind.NEW_INSTALL
                pending = InstallRecord(state = InstallState.EXISTING, installationId = makeId())
                if (dropsPersonOfVersion1Logout(upgradeVersion1DeviceId)) {
                    version1LoggedOut = true
                    anonymousId = null
                    userId = null
                }
            }

            else -> {
                // Without a record, any stored ids or user come from restored data. The new record
                // is PENDING, and those ids wait for the reinstall check.
                launch = CaltaliaLaunchKind.NEW_INSTALL
                if (dropsPersonOfVersion1Logout(upgradeVersion1DeviceId)) {
                    version1LoggedOut = true
                    anonymousId = null
                    userId = null
                }
                var adoptLegacyDeviceId: String? = null
                val restoredData = upgradeVersion1DeviceId != null || storedAnonymousId != null ||
                    storedUserId != null || storage.caltaliaUser != null
                if (restoredData) {
                    val lastSeenVersion1 = storage.idsIdentityVersion == CaltaliaIdentityVersion.V1.name
                    // The V1 device id is adopted only when no anonymous id was stored or V1 was
                    // the last version seen.
                    if (upgradeVersion1DeviceId != null && (anonymousId == null || lastSeenVersion1)) {
                        adoptLegacyDeviceId = upgradeVersion1DeviceId
                        version1LoggedOut = lastSeenVersion1 && storage.version1LoggedOut
                        val person = version1Person(
                            upgradeVersion1DeviceId, anonymousId, userId,
                            version1LoggedOut, version1Switch,
                        )
                        anonymousId = person.first
                        userId = person.second
                    }
                    CaltaliaLog.log("New install with restored data: the reinstall check decides the person")
                    restoredUnverified = RestoredPerson(anonymousId, userId)
                }
                pending = InstallRecord(
                    state = InstallState.PENDING,
                    installationId = makeId(),
                    legacyDeviceId = adoptLegacyDeviceId,
                )
            }
        }

        // The user id before any supplied user id is applied, used below to detect a switch away
        // from the stored person.
        val userIdBeforeSuppliedAnonymous = userId
        pending = pending.copy(installationId = supplied.installationId ?: pending.installationId)
        // A supplied anonymous id wins; otherwise the resolved one is used, and only if there is
        // none is a new id made.
        anonymousId = supplied.anonymousId ?: anonymousId ?: makeId()
        // On a V1 run whose record installation id equals the device id, the device id is treated
        // as an alias of this installation. It is then not remembered as a generated id.
        val version2AnonymousAlias = identityVersion == CaltaliaIdentityVersion.V1 &&
            !version1LoggedOut && record?.installationId == upgradeVersion1DeviceId
        // Remembering the device id makes it a generated id, so it is never accepted as a user id
        // below.
        if (upgradeVersion1DeviceId != null && !version2AlreadyRegistered && !version2AnonymousAlias) {
            rememberGeneratedDeviceId(upgradeVersion1DeviceId)
        }
        // User ids equal to a generated device id or to the anonymous id are dropped. For example,
        // a supplied user "d" equal to the old device id is ignored, and the stored user id is
        // used if it is not generated either.
        val generatedIds = generatedDeviceIds() + anonymousId
        val suppliedUserId = supplied.userId?.takeIf { it !in generatedIds }
        userId = suppliedUserId ?: userId
            .takeIf { it !in generatedIds }
        val switchedFromStored = isSwitch(userIdBeforeSuppliedAnonymous, userId)
        // Same installation id as the stored record but a different person: the reinstall report
        // for this installation is suppressed.
        val sameInstallReinstalled = record != null &&
            pending.installationId == record.installationId &&
            (switchedFromStored || version1LoggedOut ||
                storedAnonymousId != null && storedAnonymousId != anonymousId ||
                isSwitch(storedUserId, userId))
        if (sameInstallReinstalled) {
            suppressReinstallReport(pending.installationId)
        }
        val personChangedInstall = switchedFromStored || sameInstallReinstalled

        // Only the restored ids that were neither supplied nor replaced stay candidates for the reinstall check
        val restored = restoredUnverified
            ?.takeIf {
                // Nothing restored survives once the person changed or this installation's report
                // is already suppressed.
                !personChangedInstall && pending.installationId != storage.reinstallReportSuppressedInstallationId
            }
            ?.let {
                RestoredPerson(
                    anonymousId = it.anonymousId?.takeIf { id -> supplied.anonymousId == null && id == anonymousId },
                    userId = it.userId?.takeIf { id -> suppliedUserId == null && id == userId },
                )
            }
            ?.takeIf { it.anonymousId != null || it.userId != null }
        // The record carries the surviving restored ids, so a later launch (through the NORMAL
        // branch) can rebuild restoredPerson from a PENDING record.
        pending = pending.copy(
            restoredAnonymousId = restored?.anonymousId,
            restoredUserId = restored?.userId,
        )
        // A new install that found restored data: its ids are persisted before clearUserData runs
        // and again after it.
        val freshInstallWithRestoredState =
            launch == CaltaliaLaunchKind.NEW_INSTALL && restoredUnverified != null
        // A user switch drops the legacy device id from the record.
        if (switchedFromStored) {
            pending = pending.copy(legacyDeviceId = null)
        }
        // Compared against what was stored before this call. Any difference marks a sync pending.
        val changed = pending.installationId != record?.installationId ||
            anonymousId != storedAnonymousId || userId != storedUserId ||
            pending.legacyDeviceId != record?.legacyDeviceId

        if (changed) markSyncPending()
        // An upgrade without a switch writes the cleaned ids right away.
        val cleanedStoredUser = launch == CaltaliaLaunchKind.UPGRADE && !switchedFromStored
        if (cleanedStoredUser || freshInstallWithRestoredState) {
            persist(anonymousId, userId)
        }
        // An unchanged record counts as written without another write. A failed write is logged,
        // not thrown.
        val recordWritten = pending == record ||
            runCatching { installRecords.write(pending) }
                .onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
                .isSuccess
        if (freshInstallWithRestoredState) clearUserData()
        persist(anonymousId, userId)
        // The V1 logout mark is used up here. If no device id was present, the V1 ids are flagged
        // for reset as well.
        if (version1LoggedOut) {
            storage.version1LoggedOut = false
            if (upgradeVersion1DeviceId == null) storage.version1IdsReset = true
        }
        // V2 is written only once the record is saved. Otherwise the next launch takes the upgrade
        // path again, and the legacy device id is returned in unsavedLegacyDeviceId.
        if (recordWritten) writeVersion(CaltaliaIdentityVersion.V2)

        // Kept so dropRestoredPerson can remove these ids later if the reinstall check says so.
        this.restoredPerson = restored
        val identity = CaltaliaIdentity(
            installationId = requireNotNull(pending.installationId),
            anonymousId = anonymousId,
            userId = userId,
        )
        current = identity
        return CaltaliaIdentityResolution(
            identity = identity,
            launch = launch,
            changed = changed,
            switchedUser = switchedFromStored,
            restoredPersonPending = restored != null,
            unsavedLegacyDeviceId = if (recordWritten) null else pending.legacyDeviceId,
            dropsLegacyDeviceId = personChangedInstall,
        )
    }

    // Returns UNCHANGED before resolve, for the same user, or for a user id equal to the anonymous
    // id or a generated device id. Replacing an existing user is SWITCHED: the reinstall report is
    // suppressed and the legacy device id is dropped. Setting a first user is IDENTIFIED and keeps
    // both.
    @Synchronized
    fun identify(userId: String): CaltaliaIdentifyOutcome {
        val identity = current ?: return CaltaliaIdentifyOutcome.UNCHANGED
        if (identity.userId == userId || userId == identity.anonymousId || userId in generatedDeviceIds()) {
            return CaltaliaIdentifyOutcome.UNCHANGED
        }
        val outcome = if (identity.userId != null) CaltaliaIdentifyOutcome.SWITCHED
        else CaltaliaIdentifyOutcome.IDENTIFIED
        if (outcome == CaltaliaIdentifyOutcome.SWITCHED) {
            suppressReinstallReport(identity.installationId)
            dropLegacyDeviceId()
        }
        current = identity.copy(userId = userId)
        persist(identity.anonymousId, userId)
        markSyncPending()
        return outcome
    }

    // Suppresses the reinstall report, flags the V1 ids for reset, clears the device id and the
    // legacy id, and sets a new anonymous id. Before resolve, current stays null but storage is
    // still updated.
    @Synchronized
    fun logout(anonymousId: String?) {
        // Before the first resolve the installation id comes from the stored record
        val currentInstallationId = current?.installationId
            ?: runCatching { installRecords.read() }.getOrNull()?.installationId
        suppressReinstallReport(currentInstallationId)
        storage.version1IdsReset = true
        storage.deviceId = null
        dropLegacyDeviceId()
        val newAnonymousId = anonymousId.nonBlank() ?: makeId()
        current = current?.copy(anonymousId = newAnonymousId, userId = null)
        persist(newAnonymousId, null)
        markSyncPending()
    }

    // A restored anonymous id that is still current is replaced with a new one, and a restored
    // user id is removed. For example, with current (a, u) and restored (a, null), the result is
    // (new, u). If nothing changes it returns early; otherwise the submitted push token is
    // cleared.
    @Synchronized
    fun dropRestoredPerson() {
        val restored = restoredPerson ?: return
        restoredPerson = null
        val identity = current ?: return
        val anonymousId =
            if (identity.anonymousId == restored.anonymousId) makeId()
            else identity.anonymousId
        val userId = identity.userId.takeIf { it != restored.userId }
        if (anonymousId == identity.anonymousId && userId == identity.userId) return
        CaltaliaLog.log("Reinstall on this device: the restored person is dropped")
        current = identity.copy(anonymousId = anonymousId, userId = userId)
        persist(anonymousId, userId)
        markSyncPending()
        storage.submittedPushToken = null
    }

    // Handles the case where the caller supplied both an installation id and an anonymous id. The
    // launch counts as an upgrade when a device id exists and either V1 was written last, or no
    // version is readable, no record exists and the ids version is not V2.
    private fun resolveSupplied(
        supplied: CaltaliaSuppliedIds,
        record: InstallRecord?,
        storedAnonymousId: String?,
        storedUserId: String?,
    ): CaltaliaIdentityResolution {
        restoredPerson = null
        val installationId = requireNotNull(supplied.installationId)
        val anonymousId = requireNotNull(supplied.anonymousId)
        val legacyDeviceId = storage.deviceId.nonBlank()
        val identityVersion = readVersion()
        val upgrade = legacyDeviceId != null &&
            (identityVersion == CaltaliaIdentityVersion.V1 ||
                identityVersion == null && record == null && idsVersion() != CaltaliaIdentityVersion.V2)
        val version1LoggedOut = identityVersion == CaltaliaIdentityVersion.V1 && storage.version1LoggedOut
        val version2AnonymousAlias = identityVersion == CaltaliaIdentityVersion.V1 &&
            !version1LoggedOut && record?.installationId == legacyDeviceId
        val version2AlreadyRegistered = legacyDeviceId == installationId &&
            storage.caltaliaUser?.userId.nonBlank().let { it == null || it == legacyDeviceId }
        if (upgrade && !version2AnonymousAlias && !version2AlreadyRegistered && legacyDeviceId != null) {
            rememberGeneratedDeviceId(legacyDeviceId)
        }
        // The stored anonymous id is excluded as a user id only when V1 was the last version
        // written.
        val version1AnonymousId = storedAnonymousId.takeIf { identityVersion == CaltaliaIdentityVersion.V1 }
        val generatedIds = generatedDeviceIds() + listOfNotNull(version1AnonymousId)
        val userId = supplied.userId?.takeIf { it != anonymousId && it !in generatedIds }
        // On an upgrade, the V1 user stands in when no user id was stored, so a switch is measured
        // against it.
        val storedUser = if (upgrade) {
            (storedUserId ?: storage.caltaliaUser?.userId.nonBlank())?.takeIf { it !in generatedIds }
        } else {
            storedUserId
        }
        val userChanged = isSwitch(storedUser, userId)
        if (record?.installationId == installationId &&
            (version1LoggedOut || isSwitch(storedUserId, userId) ||
                storedAnonymousId != null && anonymousId != storedAnonymousId)
        ) {
            suppressReinstallReport(installationId)
        }
        // The person changed if the user switched, if the anonymous id differs from a stored one
        // without a V1 logout, or if the caller reports a reinstall.
        val personChanged = userChanged || !version1LoggedOut && storedAnonymousId != null &&
            anonymousId != storedAnonymousId || supplied.isReinstall == true
        val baseRecord = record ?: InstallRecord(state = InstallState.EXISTING)
        // The record takes the supplied installation id. Upgrades attach the legacy device id,
        // which a person change removes again.
        val next = baseRecord.copy(installationId = installationId).personSettled()
            .let { if (upgrade) it.copy(legacyDeviceId = legacyDeviceId) else it }
            // Another installation carries no restored-person marks over
            .let {
                if (record?.installationId == installationId) it
                else it.copy(reinstallReported = false, hostReinstall = null)
            }
            .let { if (personChanged) it.copy(legacyDeviceId = null) else it }
        val stored =
            next == record ||
                runCatching { installRecords.write(next) }
                    .onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
                    .isSuccess

        // The ids, V2 and the cleared logout mark are written only after the record is saved.
        if (stored) {
            persist(anonymousId, userId)
            writeVersion(CaltaliaIdentityVersion.V2)
            if (version1LoggedOut) storage.version1LoggedOut = false
        }
        val changed = installationId != record?.installationId ||
            anonymousId != storedAnonymousId || userId != storedUserId ||
            next.legacyDeviceId != record?.legacyDeviceId
        // A legacy device id still on the record also keeps a sync pending, even when nothing else
        // changed.
        if (changed || next.legacyDeviceId != null) markSyncPending()
        val identity = CaltaliaIdentity(installationId, anonymousId, userId)
        current = identity
        return CaltaliaIdentityResolution(
            identity = identity,
            launch = if (upgrade) CaltaliaLaunchKind.UPGRADE
            else if (record == null) CaltaliaLaunchKind.NEW_INSTALL else CaltaliaLaunchKind.NORMAL,
            changed = changed,
            switchedUser = userChanged,
            unsavedLegacyDeviceId = if (stored) null else next.legacyDeviceId,
            dropsLegacyDeviceId = personChanged,
        )
    }

    // Device ids that were generated by the SDK rather than chosen by the host, so they are never
    // taken as user ids.
    private fun generatedDeviceIds(): Set<String> =
        storage.additionalOldDeviceIds + setOfNotNull(storage.oldDeviceId.nonBlank())

    // The first id goes into oldDeviceId and later ones into the additional set. Ids already known
    // are skipped.
    private fun rememberGeneratedDeviceId(id: String) {
        if (id in generatedDeviceIds()) return
        if (storage.oldDeviceId.nonBlank() == null) {
            storage.oldDeviceId = id
        } else {
            storage.additionalOldDeviceIds = storage.additionalOldDeviceIds + id
        }
    }

    @Synchronized
    fun idsForVersion1(): Version1Ids? {
        val version = idsVersion() ?: readVersion()
        val anonymousId = storage.anonymousId.nonBlank()
        if (storage.version1IdsReset && anonymousId != null) {
            return Version1Ids(
                makeId(),
                storage.identifiedUserId.nonBlank() ?: anonymousId,
            )
        }
        if (version != CaltaliaIdentityVersion.V2 && (version != null || anonymousId == null)) return null
        val userId = storage.identifiedUserId.nonBlank() ?: anonymousId ?: return null
        val deviceId =
            storage.deviceId.nonBlank()
                ?: storage.oldDeviceId.nonBlank()
                ?: runCatching { installRecords.read()?.installationId }.getOrNull()
        return Version1Ids(deviceId, userId)
    }

    @Synchronized
    fun markVersion1(tookOverVersion2: Boolean = false) {
        if (tookOverVersion2) {
            storage.version1IdsReset = false
            storage.version1LoggedOut = false
            storage.version1RegistrationPending = true
        }
        writeVersion(CaltaliaIdentityVersion.V1)
    }

    fun markVersion1LoggedOut() {
        storage.version1LoggedOut = true
    }

    val isVersion1RegistrationPending: Boolean get() = storage.version1RegistrationPending

    fun markVersion1Registered() {
        storage.version1RegistrationPending = false
    }

    // The version storage is tried first, then the ids field. A stored anonymous id with no known
    // version implies V2.
    fun lastIdentityVersion(): CaltaliaIdentityVersion? {
        val version = readVersion() ?: idsVersion()
        return if (version == null && storage.anonymousId.nonBlank() != null) {
            CaltaliaIdentityVersion.V2
        } else {
            version
        }
    }

    // Read failures give null, which resolve treats the same as a non-V1 version.
    private fun readVersion(): CaltaliaIdentityVersion? = runCatching { versions.read() }.getOrNull()

    // Only without a device id, after a V1 logout, when the ids field says V1.
    private fun dropsPersonOfVersion1Logout(legacyDeviceId: String?): Boolean =
        legacyDeviceId == null &&
            storage.version1LoggedOut &&
            idsVersion() == CaltaliaIdentityVersion.V1

    // Matches by enum name. An unknown or missing name gives null.
    private fun idsVersion(): CaltaliaIdentityVersion? =
        CaltaliaIdentityVersion.entries.firstOrNull { it.name == storage.idsIdentityVersion }

    // Returns the (anonymous, user) pair for a V1 upgrade, and the order of cases matters. For
    // example, with device "d", anonymous "a" and V1 user "d", it returns ("d", null). An explicit
    // device-user login returns ("a", "d"), or (null, "d") if the anonymous id equals "d".
    private fun version1Person(
        deviceId: String?,
        anonymousId: String?,
        userId: String?,
        loggedOut: Boolean,
        explicitDeviceUserLogin: Boolean,
    ): Pair<String?, String?> {
        val version1User = storage.caltaliaUser?.userId.nonBlank()
        return when {
            explicitDeviceUserLogin && deviceId != null -> anonymousId?.takeIf { it != deviceId } to deviceId
            deviceId != null && version1User == deviceId -> deviceId to null
            anonymousId != null && version1User == anonymousId -> anonymousId to null
            loggedOut -> (if (version1User == null) deviceId else null) to version1User
            version1User != null -> anonymousId to version1User
            anonymousId == null -> deviceId to null
            else -> anonymousId to userId
        }
    }

    // The ids field is written first, so idsVersion reports the new version even if the version
    // storage write fails.
    private fun writeVersion(version: CaltaliaIdentityVersion) {
        storage.idsIdentityVersion = version.name
        runCatching { versions.write(version) }.onFailure {
            CaltaliaLog.logE("Failed to save the identity version: ${it.message}")
        }
    }

    // A null id only clears restoredPerson and leaves the stored suppressed id as it is.
    private fun suppressReinstallReport(installationId: String?) {
        if (installationId != null) storage.reinstallReportSuppressedInstallationId = installationId
        restoredPerson = null
    }

    // Removes the legacy device id from the stored record. A failure is logged, not thrown.
    private fun dropLegacyDeviceId() {
        runCatching {
            installRecords.update(null) { it.copy(legacyDeviceId = null).personSettled() }
        }.onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
    }

    private fun write(record: InstallRecord): Boolean =
        runCatching { installRecords.write(record) }
            .onFailure { CaltaliaLog.logE("Failed to save the install record: ${it.message}") }
            .isSuccess

    private fun persist(anonymousId: String?, userId: String?) {
        storage.anonymousId = anonymousId
        storage.identifiedUserId = userId
    }

    // A switch needs two non-null ids that differ. Going from null to a user is not a switch.
    private fun isSwitch(storedUserId: String?, userId: String?): Boolean =
        storedUserId != null && userId != null && storedUserId != userId

    // Empty or whitespace-only strings count as missing.
    private fun String?.nonBlank(): String? = this?.takeIf { it.isNotBlank() }

    private data class RestoredPerson(val anonymousId: String?, val userId: String?)
}
