package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.Serializable

/**
 * The Xtream account as last reported by user_info; expDate keeps the raw exp_date text (epoch
 * seconds), null when the server sends none.
 */
@Serializable
data class AccountInfo(
    val username: String,
    val status: AccountStatus,
    val expDate: String?,
    val isTrial: Boolean,
    val maxConnections: Int,
    val activeConnections: Int,
)

enum class AccountStatus { ACTIVE, EXPIRED, DISABLED, UNKNOWN }
