/*
 * Subclasses call bindScreenSession to capture a binding from the ServiceLocator's current
 * component. A missing or mismatched session finishes the screen at once; otherwise a
 * lifecycleScope coroutine waits for the session to end and then finishes it. onResume and
 * acceptScreenIntent recheck the stored binding, and bindIntent writes the id that create later
 * matches.
 */
package com.caltalia.sdk.internal.presentation

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.caltalia.sdk.CaltaliaLog
import com.caltalia.sdk.internal.ServiceLocator
import com.caltalia.sdk.internal.SessionComponent
import kotlinx.coroutines.launch

/**
 * Caltalia UI is bound to the session identity captured when its intent is created.
 * The screen finishes as soon as the captured session is no longer the current
 * active one.
 */
internal abstract class SessionBoundActivity : AppCompatActivity() {

    private var binding: ScreenSessionBinding? = null

    protected fun bindScreenSession(): SessionComponent? {
        binding = ServiceLocator.currentOrNull?.let { ScreenSessionBinding.create(it.sessions, intent.getStringExtra(EXTRA_SESSION)) }
        val current = binding
        if (current == null) {
            closeStaleScreen()
            return null
        }
        lifecycleScope.launch {
            current.awaitEnd()
            closeStaleScreen()
        }
        // The check runs after the watcher is launched, so a session that stopped in between still
        // yields null and closes the screen.
        return current.session.let { if (ensureActiveScreenSession()) it else null }
    }

    fun ensureActiveScreenSession(): Boolean {
        if (binding?.isCurrent() == true && !isFinishing && !isDestroyed) return true
        closeStaleScreen()
        return false
    }

    protected fun acceptScreenIntent(incoming: Intent): Boolean {
        val nextBinding = ServiceLocator.currentOrNull?.let {
            ScreenSessionBinding.create(it.sessions, incoming.getStringExtra(EXTRA_SESSION))
        }
        // While the stored binding holds, an incoming intent is accepted only if it resolves to
        // that same session; otherwise it is refused and the screen stays open.
        if (binding?.isCurrent() == true && !isFinishing) return nextBinding?.session === binding?.session
        closeStaleScreen()
        if (nextBinding != null) {
            // The copy drops FLAG_ACTIVITY_SINGLE_TOP so it does not ask for delivery to this
            // instance, which is now finishing.
            startActivity(Intent(incoming).apply { removeFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) })
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        ensureActiveScreenSession()
    }

    internal fun closeStaleScreen() {
        // Repeated calls from the watcher, onResume and checks log and finish only once.
        if (!isFinishing && !isDestroyed) {
            CaltaliaLog.log("[Caltalia screen] Closing screen without its original active session")
            finish()
        }
    }

    companion object {
        private const val EXTRA_SESSION = "com.caltalia.sdk.SCREEN_SESSION"

        fun bindIntent(intent: Intent, screenSessionId: String) {
            intent.putExtra(EXTRA_SESSION, screenSessionId)
        }
    }
}
