/*
 * Checks that the Caltalia screen belongs to the session showScreen opened it for: it finishes
 * when that session is replaced and rejects intents for other sessions.
 */
package com.caltalia.sdk.internal.presentation

import android.content.Intent
import android.os.Looper
import com.caltalia.sdk.Caltalia
import com.caltalia.sdk.MemoryMarkers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaltaliaActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Caltalia.start(context, installMarkerSource = MemoryMarkers())
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(CaltaliaActivity::class.java, intent).setup()

    /**
     * showScreen returns nothing, so let only orders the call before reading the intent
     * Robolectric recorded.
     */
    private fun openScreen() = open(Caltalia.showScreen(context).let { shadowOf(context).nextStartedActivity })

    @Test
    fun screenFinishesOnceItsSessionIsReplaced() {
        val screen = openScreen().get()
        assertFalse(screen.isFinishing)
        Caltalia.logout()
        // Idling the main looper lets the screen react to the replaced session before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun staleIntentsAreNotKept() {
        val stale = Intent(context, CaltaliaActivity::class.java)
        SessionBoundActivity.bindIntent(stale, "stale")
        // An intent bound to an id that matches no session finishes the screen as soon as it is
        // created.
        assertTrue(open(stale).get().isFinishing)

        val controller = openScreen()
        val screen = controller.get()
        val sameSession = Intent(screen.intent)
        controller.newIntent(sameSession)
        // An intent for the screen's own session is accepted and kept as its intent.
        assertTrue(screen.intent === sameSession)

        // Once the session changes, an intent for the new one starts a fresh screen.
        Caltalia.identify("user-2")
        Caltalia.showScreen(context)
        val next = shadowOf(context).nextStartedActivity
        controller.newIntent(next)
        assertTrue(screen.isFinishing)
        assertFalse(screen.intent === next)
        // The old screen finishes without keeping the new intent, and the screen it starts for the
        // new session stays open.
        assertFalse(open(shadowOf(screen).nextStartedActivity).get().isFinishing)
    }
}
