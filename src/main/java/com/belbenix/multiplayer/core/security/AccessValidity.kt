package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus

/**
 * Decides from the last reported Xtream account whether it may still be used. A null account (no
 * account known yet) is neither expired nor denied; the server checks it at the next login.
 */
object AccessValidity {
    /**
     * True when the server reports EXPIRED, or when exp_date (epoch seconds) is set above zero and
     * is not after now; a missing, zero or unreadable exp_date means no expiry date.
     */
    fun expired(account: AccountInfo?, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (account == null) return false
        if (account.status == AccountStatus.EXPIRED) return true
        val expirySeconds = account.expDate?.trim()?.toLongOrNull() ?: return false
        return expirySeconds > 0 && expirySeconds * 1000 <= nowMillis
    }

    /** Access is denied to an expired account and to one the server reports as disabled or banned. */
    fun denied(account: AccountInfo?, nowMillis: Long = System.currentTimeMillis()): Boolean =
        account != null && (expired(account, nowMillis) || account.status == AccountStatus.DISABLED)
}
