package com.caltalia.sdk.internal.presentation

import android.content.Intent
import android.os.Bundle

/** The Caltalia screen, bound to the session it was opened for. */
internal class CaltaliaActivity : SessionBoundActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindScreenSession()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (acceptScreenIntent(intent)) setIntent(intent)
    }
}
