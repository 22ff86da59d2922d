/*
 * One DNS entry; id, name and url must all be given.
 */
package com.belbenix.multiplayer.domain.model

data class PanelDns(
    val id: String,
    val name: String,
    val url: String
)
