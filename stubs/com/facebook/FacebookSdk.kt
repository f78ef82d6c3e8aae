/* Stand-in for Facebook's SDK initialisation: it only remembers that it was initialised. */
package com.facebook

import android.content.Context

object FacebookSdk {
    private var initialized = false

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun sdkInitialize(context: Context) {
        initialized = true
    }
}
