/*
 * Tests IdentityStore through a locator that Caltalia.start builds with in-memory markers before
 * each test. The cases cover sync revisions, the ids offered to V1, and the V1 registration gate,
 * which holds readers until registration ends.
 */
package com.caltalia.sdk.internal.data

import com.caltalia.sdk.Caltalia
import com.caltalia.sdk.CaltaliaIdentityVersion
import com.caltalia.sdk.MemoryMarkers
import com.caltalia.sdk.internal.ServiceLocator
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentityStoreTest {
    private lateinit var locator: ServiceLocator
    private val store get() = locator.identityStore

    @Before
    fun start() {
        Caltalia.start(RuntimeEnvironment.getApplication(), installMarkerSource = MemoryMarkers())
        locator = ServiceLocator.currentOrNull!!
    }

    @Test
    fun markSyncedIgnoresAStaleRevision() {
        assertTrue(store.isSyncPending)
        val stale = store.pendingRevision
        store.markSyncPending()
        // The revision was taken before markSyncPending, so it is stale, and marking it synced
        // leaves the sync pending.
        store.markSynced(revision = stale)
        assertTrue(store.isSyncPending)
        // Without a revision, markSynced clears the pending sync.
        store.markSynced()
        assertFalse(store.isSyncPending)
    }

    @Test
    fun idsForVersion1FallBackAndResetAfterLogout() {
        Caltalia.identify("user-1")
        val identity = store.current!!
        val ids = store.idsForVersion1()!!
        // After identify, the V1 ids use the installation id as the device id and the user id as
        // the user.
        assertEquals(identity.installationId, ids.deviceId)
        assertEquals("user-1", ids.userId)

        Caltalia.logout()
        val reset = store.idsForVersion1()!!
        // After logout, the V1 user id falls back to the anonymous id, and the device id no longer
        // matches the earlier installation id.
        assertEquals(store.current!!.anonymousId, reset.userId)
        assertNotEquals(identity.installationId, reset.deviceId)
    }

    @Test
    fun version1RegistrationHoldsItsGateUntilRegistered() = runBlocking {
        val gate = locator.version1RegistrationGate
        // Nothing is pending yet, so no gate is closed.
        assertNull(gate.closeIfPending())
        store.markVersion1(tookOverVersion2 = true)
        assertEquals(CaltaliaIdentityVersion.V1, store.lastIdentityVersion())
        val closed = gate.closeIfPending()!!
        // runBlocking has one thread, so this block runs only when the test coroutine suspends. It
        // parks at yield, and at await it reads the flag after markVersion1Registered, so it
        // returns false.
        val read = async { gate.afterLaunchRegistration { store.isVersion1RegistrationPending } }
        yield()
        assertFalse(read.isCompleted)
        // A failed registration still opens the gate.
        runCatching { gate.runLaunchRegistration(closed) { error("no network") } }
        store.markVersion1Registered()
        assertFalse(read.await())
        // Registration is no longer pending, so the gate cannot be closed again.
        assertNull(gate.closeIfPending())
    }
}
