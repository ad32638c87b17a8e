package com.caltalia.sdk

import android.os.Looper
import com.caltalia.sdk.internal.ServiceLocator
import com.caltalia.sdk.internal.presentation.CaltaliaActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An example host app: starts the SDK as an app does, identifies, opens the Caltalia screen and
 * logs out, printing what the SDK holds after each step. Run it with
 * `mvn -B test -Dtest=ExampleHost`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()

    private fun show(step: String) {
        val locator = ServiceLocator.currentOrNull!!
        val identity = locator.identityStore.current!!
        println("$step: launch=${locator.resolution!!.launch} installationId=${identity.installationId} " +
            "anonymousId=${identity.anonymousId} userId=${identity.userId} " +
            "session=${locator.sessions.value?.screenSessionId}")
    }

    @Test
    fun run() {
        // Block Store, as a host app gets it; Robolectric has no Play services, so its check fails.
        Caltalia.start(app)
        show("start")
        Caltalia.identify("user-42")
        show("identify")
        Caltalia.showScreen(app)
        // Robolectric records the started activity; launching it is Android's part.
        val started = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(CaltaliaActivity::class.java, started).setup().get()
        println("screen opened: ${screen.javaClass.simpleName}, finishing=${screen.isFinishing}")
        Caltalia.logout()
        show("logout")
        shadowOf(Looper.getMainLooper()).idle()
        println("screen after logout: finishing=${screen.isFinishing}")
        Caltalia.start(app)
        show("restart")
    }
}
