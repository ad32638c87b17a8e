/*
 * Runs Caltalia.start on Robolectric across one or more launches and checks the identity it
 * resolves, the install record it leaves and the sessions it opens. MemoryMarkers stands in for
 * Block Store so a reinstall check can find a marker, find none or fail. Most checks read the
 * record straight from noBackupFilesDir and reach the SDK through ServiceLocator.currentOrNull
 * after each start.
 */
package com.caltalia.sdk

import android.os.Looper
import android.util.Log
import com.caltalia.sdk.internal.ServiceLocator
import com.caltalia.sdk.internal.data.InstallMarkerSource
import com.caltalia.sdk.internal.domain.model.CaltaliaLaunchKind
import com.caltalia.sdk.storage.CaltaliaUser
import com.caltalia.sdk.storage.FileIdentityVersionStorage
import com.caltalia.sdk.storage.FileInstallRecordStorage
import com.caltalia.sdk.storage.InstallState
import com.caltalia.sdk.storage.Storage
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Block Store of a device, kept in memory; [failures] reads fail first. */
internal class MemoryMarkers(var marker: ByteArray? = null, var failures: Int = 0) : InstallMarkerSource {
    override suspend fun read(): ByteArray? {
        // Post-decrement: with failures = 1 the first read throws and leaves 0, and the next read
        // returns the marker. A value still at 1 after start shows read was never called.
        if (failures-- > 0) throw IllegalStateException("Block Store unavailable")
        return marker
    }

    override suspend fun write(marker: ByteArray) {
        // Keeps the written bytes, so the next start that shares this instance reads the marker
        // back.
        this.marker = marker
    }
}

@RunWith(RobolectricTestRunner::class)
class CaltaliaStartTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Reads the same file the SDK writes, so tests can check the record without the SDK.
     */
    private val records = FileInstallRecordStorage { context.noBackupFilesDir }
    /**
     * A getter, so it picks up the new locator after every start.
     */
    private val locator get() = ServiceLocator.currentOrNull!!

    @Test
    fun newInstallThenRestart() {
        val markers = MemoryMarkers()
        // The in-memory markers never suspend, so the check finishes inside start. With no marker
        // present it is not a reinstall, and the record settles as FIRST_INSTALL.
        Caltalia.start(context, installMarkerSource = markers)
        val first = locator.resolution!!
        assertEquals(CaltaliaLaunchKind.NEW_INSTALL, first.launch)
        assertEquals(InstallState.FIRST_INSTALL, records.read()!!.state)
        assertEquals(first.identity.installationId, String(markers.marker!!))
        assertTrue(locator.sessions.value != null)

        // The record is no longer PENDING, so this launch runs no check; it is NORMAL and keeps
        // the first launch's identity.
        Caltalia.start(context, installMarkerSource = markers)
        assertEquals(CaltaliaLaunchKind.NORMAL, locator.resolution!!.launch)
        assertEquals(first.identity, locator.resolution!!.identity)
    }

    @Test
    fun hostSuppliedIdsDecideTheReinstall() {
        // Positional ids are userId, anonymousId and installationId; the host's isReinstall
        // settles the record, and the record keeps that answer as hostReinstall.
        Caltalia.start(context, "user-h", "anon-h", "inst-h", isReinstall = true, installMarkerSource = MemoryMarkers())
        assertEquals("anon-h", locator.resolution!!.identity.anonymousId)
        assertEquals("user-h", locator.resolution!!.identity.userId)
        val record = records.read()!!
        assertEquals(InstallState.REINSTALL, record.state)
        assertEquals(true, record.hostReinstall)
    }

    @Test
    fun reinstallOnThisDeviceDropsTheRestoredPerson() {
        // An anonymous id in the preferences plays the part of a person restored from backup.
        Storage(context).anonymousId = "restored-anon"
        // A marker holding another installation's id marks a reinstall on this device.
        Caltalia.start(context, installMarkerSource = MemoryMarkers("earlier-install".toByteArray()))
        assertEquals(InstallState.REINSTALL, records.read()!!.state)
        assertFalse(records.read()!!.restoredPerson)
        assertNotEquals("restored-anon", locator.identityStore.current!!.anonymousId)
    }

    @Test
    fun failedCheckStaysPendingUntilALaterLaunch() {
        // Play services are missing under Robolectric: Block Store fails at its availability
        // check, which answers on the main looper after a round trip through another thread.
        Caltalia.start(context)
        // Without a markers argument, start uses the default Block Store source, which fails here.
        val failed = { ShadowLog.getLogsForTag("Caltalia").any { it.type == Log.ERROR } }
        // Idles the main looper and waits up to 50 times 50 ms until an error appears under the
        // Caltalia tag.
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (failed()) break
            Thread.sleep(50)
        }
        assertTrue(failed())
        assertEquals(InstallState.PENDING, records.read()!!.state)

        // The record stayed PENDING, so this launch checks again, and with working markers it
        // settles as FIRST_INSTALL.
        Caltalia.start(context, installMarkerSource = MemoryMarkers())
        assertEquals(InstallState.FIRST_INSTALL, records.read()!!.state)
    }

    @Test
    fun unreadableRecordIsANewInstallWithoutCheck() {
        // "{" is not parseable JSON, so reading the record throws.
        File(context.noBackupFilesDir.apply { mkdirs() }, FileInstallRecordStorage.FILE_NAME).writeText("{")
        val markers = MemoryMarkers(failures = 1)
        Caltalia.start(context, installMarkerSource = markers)
        assertEquals(CaltaliaLaunchKind.NEW_INSTALL, locator.resolution!!.launch)
        assertEquals(InstallState.EXISTING, records.read()!!.state)
        // failures is still 1, so markers were never read: an EXISTING record makes the reinstall
        // check return early.
        assertEquals(1, markers.failures)
    }

    @Test
    fun identifyAndLogoutReplaceTheSession() {
        Caltalia.start(context, installMarkerSource = MemoryMarkers())
        val anonymous = locator.sessions.value!!
        // A new user replaces the anonymous session with one that has another screen session id.
        Caltalia.identify("user-1")
        val identified = locator.sessions.value!!
        assertEquals("user-1", locator.identityStore.current!!.userId)
        assertNotEquals(anonymous.screenSessionId, identified.screenSessionId)
        Caltalia.identify("user-1")
        // Identifying the same user again leaves the very same session object in place.
        assertTrue(identified === locator.sessions.value)

        val before = locator.identityStore.current!!
        Caltalia.logout()
        val after = locator.identityStore.current!!
        assertNull(after.userId)
        assertNotEquals(before.anonymousId, after.anonymousId)
        // Logout replaced the identified session, whose scope's Job is now cancelled.
        assertFalse(identified.coroutineScope.coroutineContext[kotlinx.coroutines.Job]!!.isActive)
    }

    @Test
    fun version1UpgradeKeepsItsUserAndHoldsCallsForTheLegacyId() {
        val storage = Storage(context)
        // The device id, the stored user and the V1 version file stand for data left by the V1
        // SDK.
        storage.deviceId = "dev-1"
        storage.caltaliaUser = CaltaliaUser("v1-user")
        FileIdentityVersionStorage { context.noBackupFilesDir }.write(CaltaliaIdentityVersion.V1)
        Caltalia.start(context, installMarkerSource = MemoryMarkers())
        assertEquals(CaltaliaLaunchKind.UPGRADE, locator.resolution!!.launch)
        assertEquals("v1-user", locator.identityStore.current!!.userId)
        // The V1 device id is held as the legacy id for the first registration.
        assertEquals("dev-1", locator.reinstallRepository.legacyDeviceId())
        // The V1 device id was generated, so it never becomes a user id.
        Caltalia.identify("dev-1")
        assertEquals("v1-user", locator.identityStore.current!!.userId)

        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse()) }
            val client = locator.httpClient
            // The first request passes at once.
            client.newCall(Request.Builder().url(server.url("/v4/customers")).build()).execute().close()
            assertEquals("/v4/customers", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
            // execute blocks while the request is held, so it runs on another thread.
            val call = thread { client.newCall(Request.Builder().url(server.url("/v4/offers")).build()).execute().close() }
            // No request reaches the server within 300 ms while the hold is closed.
            assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
            locator.firstRegistrationHold.open()
            // Opening the hold lets the waiting request through; join then waits for its thread to
            // end.
            assertEquals("/v4/offers", server.takeRequest(2, TimeUnit.SECONDS)!!.path)
            call.join()
        }

        // Same installation, another anonymous id: another person, so the legacy id is dropped.
        Caltalia.start(context, anonymousId = "anon-2", installMarkerSource = MemoryMarkers())
        assertEquals(CaltaliaLaunchKind.NORMAL, locator.resolution!!.launch)
        assertNull(locator.reinstallRepository.legacyDeviceId())
    }
}
