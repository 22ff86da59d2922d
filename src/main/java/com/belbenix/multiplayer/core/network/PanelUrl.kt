/*
 * Reads the panel URL from string resources through the stored application context. initialize
 * must run before decode or configEndpoint, which strip whitespace and trailing slashes before any
 * path is appended.
 */
package com.belbenix.multiplayer.core.network

import android.content.Context
import com.belbenix.multiplayer.R

/**
 * Resolves the panel base URL from build-time @string/panel_url only.
 */
object PanelUrl {
    private lateinit var context: Context

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun decode(): String {
        return context.getString(R.string.panel_url).trim().trimEnd('/')
    }

    fun configEndpoint(): String = "${decode()}/api/config.php"
}
