/*
 * Support contact holding only a whatsapp string, empty by default.
 */
package com.belbenix.multiplayer.domain.model

data class PanelSupport(
    val whatsapp: String = ""
)
