/*
 * Tests AccessValidity.expired and denied on AccountInfo. expDate is a string of Unix seconds, and
 * now is in milliseconds.
 */
package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessValidityTest {
    private val now = 1_700_000_000_000L
    private fun account(status: AccountStatus = AccountStatus.ACTIVE, expDate: String? = null) =
        AccountInfo("ana", status, expDate, isTrial = false, maxConnections = 1, activeConnections = 0)

    @Test
    fun expiredByStatusOrByPastDate() {
        assertTrue(AccessValidity.expired(account(AccountStatus.EXPIRED), now))
        // An expiry at or before now, compared in seconds, counts as expired. The equal case is
        // included.
        assertTrue(AccessValidity.expired(account(expDate = "${now / 1000 - 1}"), now))
        assertTrue(AccessValidity.expired(account(expDate = "${now / 1000}"), now))
        assertFalse(AccessValidity.expired(account(expDate = "${now / 1000 + 60}"), now))
    }

    @Test
    fun missingZeroOrUnreadableDateIsNoExpiry() {
        // An absent, empty, zero, "null" or non-numeric date means no expiry.
        listOf(null, "", "0", "null", "abc").forEach { assertFalse(it.toString(), AccessValidity.expired(account(expDate = it), now)) }
    }

    @Test
    fun deniedWhenExpiredOrDisabled() {
        // A disabled account is denied even when its date lies in the future.
        assertTrue(AccessValidity.denied(account(AccountStatus.DISABLED, "${now / 1000 + 60}"), now))
        assertTrue(AccessValidity.denied(account(expDate = "${now / 1000 - 1}"), now))
        assertTrue(AccessValidity.denied(account(AccountStatus.EXPIRED), now))
        assertFalse(AccessValidity.denied(account(AccountStatus.ACTIVE, "${now / 1000 + 60}"), now))
        // UNKNOWN status with no date is not denied.
        assertFalse(AccessValidity.denied(account(AccountStatus.UNKNOWN), now))
    }

    @Test
    fun noAccountIsNeitherExpiredNorDenied() {
        // Both calls here leave now to its default, and a null account gives false.
        assertFalse(AccessValidity.expired(null))
        assertFalse(AccessValidity.denied(null))
    }
}
