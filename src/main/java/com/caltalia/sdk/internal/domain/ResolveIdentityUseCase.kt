/*
 * Resolves the install identity from the supplied ids and records reinstall state in
 * ReinstallRepository, taking one of two paths depending on whether the host supplies all ids. It
 * then drops the legacy device id if the resolution asks for that. If a legacy id still remains,
 * it closes the first-registration hold so that non-registration v4 calls wait.
 */
package com.caltalia.sdk.internal.domain

import com.caltalia.sdk.internal.data.IdentityStore
import com.caltalia.sdk.internal.data.ReinstallRepository
import com.caltalia.sdk.internal.data.network.FirstRegistrationHold
import com.caltalia.sdk.internal.domain.model.CaltaliaIdentityResolution
import com.caltalia.sdk.internal.domain.model.CaltaliaLaunchKind
import com.caltalia.sdk.internal.domain.model.CaltaliaSuppliedIds

/**
 * Resolves the install identity and mirrors the result into [ReinstallRepository].
 */
internal class ResolveIdentityUseCase(
    private val identityStore: IdentityStore,
    private val reinstallRepository: ReinstallRepository,
    private val firstRegistrationHold: FirstRegistrationHold = FirstRegistrationHold(),
) {
    operator fun invoke(supplied: CaltaliaSuppliedIds): CaltaliaIdentityResolution {
        if (supplied.suppliesAllIds) reinstallRepository.prepareForHostIds()
        val resolution = identityStore.resolve(supplied)
        if (supplied.suppliesAllIds) {
            // The host supplies all ids: pass on its reinstall flag and any unsaved legacy id.
            reinstallRepository.useHostValue(
                supplied.isReinstall,
                resolution.identity.installationId,
                resolution.unsavedLegacyDeviceId
            )
        } else {
            // Otherwise the repository starts from the store's own result: the first argument is
            // true only for a NEW_INSTALL launch.
            reinstallRepository.start(
                resolution.launch == CaltaliaLaunchKind.NEW_INSTALL,
                resolution.restoredPersonPending,
                resolution.unsavedLegacyDeviceId,
                resolution.identity.installationId
            )
        }
        if (resolution.dropsLegacyDeviceId) reinstallRepository.forgetLegacyDeviceId()
        // This check runs after the forget step, so a dropped legacy id never closes the hold.
        // Calling close() while the hold is already closed keeps the same gate but resets the
        // deadline to now plus LIMIT_MS.
        if (reinstallRepository.legacyDeviceId() != null) firstRegistrationHold.close()
        return resolution
    }
}
