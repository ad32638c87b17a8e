/*
 * Maps each persisted value to one SharedPreferences key through a property delegate. text gives
 * nullable strings, flag gives booleans that default to false, and preference builds both kinds
 * from a read lambda and a write lambda. Each get reads the preferences again, and each set
 * commits with apply.
 */
package com.caltalia.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The SDK's persisted values, kept in its SharedPreferences. A backup restores them.
 */
internal class Storage(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var identitySyncPending by flag("identity_sync_pending")
    var reinstallReportSuppressedInstallationId by text("reinstall_report_suppressed_installation_id")
    var anonymousId by text("anonymous_id")
    var identifiedUserId by text("identified_user_id")
    var deviceId by text("device_id")
    /**
     * Reads 0 until a registration time is first stored.
     */
    var lastRegistration by preference({ getLong("last_registration", 0L) }) { putLong("last_registration", it) }
    var idsIdentityVersion by text("ids_identity_version")
    var version1LoggedOut by flag("version1_logged_out")
    var submittedPushToken by text("submitted_push_token")
    var version1IdsReset by flag("version1_ids_reset")
    var oldDeviceId by text("old_device_id")
    var version1RegistrationPending by flag("version1_registration_pending")

    /** The user that the V1 SDK stored. */
    var caltaliaUser by preference({ getString("caltalia_user_id", null)?.let(::CaltaliaUser) }) {
        // A null user passes a null string, which SharedPreferences treats as removing the key, so
        // the property reads back null.
        putString("caltalia_user_id", it?.userId)
    }

    // A copy, since the set that the preferences return must not be changed.
    var additionalOldDeviceIds by preference({ getStringSet("additional_old_device_ids", null)?.toSet() ?: emptySet() }) {
        putStringSet("additional_old_device_ids", it)
    }

    /**
     * A missing key reads null, and setting null removes the key.
     */
    private fun text(key: String) = preference({ getString(key, null) }) { putString(key, it) }

    /**
     * A missing key reads false.
     */
    private fun flag(key: String) = preference({ getBoolean(key, false) }) { putBoolean(key, it) }

    private fun <T> preference(
        read: SharedPreferences.() -> T,
        write: SharedPreferences.Editor.(T) -> Unit,
    ) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            prefs.edit().apply { write(value) }.apply()
        }
    }

    companion object {
        /**
         * The name of the preferences file, shared with anything that opens the same file.
         */
        const val PREFS_NAME = "caltalia"
    }
}
