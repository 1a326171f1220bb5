package dev.briretra.core

import android.content.Context

/**
 * Holds the host app's context; the app sets it, e.g. in Application.onCreate, before
 * [Briretra.init].
 */
public object AndroidBriretra {
    public lateinit var appContext: Context
}
