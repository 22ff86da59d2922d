/*
 * Tests PlaybackRecoveryPolicy. next(now, extensionIndex, extensionCount) returns a retry action
 * with the extension to use and a delay, or null when no retry is left. sourceChanged, reset,
 * progress and unstable change its counters, and exhausted(now) reports when the retry budget is
 * used up.
 */
package com.belbenix.multiplayer.core.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRecoveryPolicyTest {
    @Test
    fun retriesEachExtensionTwiceWithBackOff() {
        val policy = PlaybackRecoveryPolicy()
        var index = 0
        // Each call is given the index returned by the call before. With two extensions this gives
        // 0, 1, 1, 0, and the delay doubles from 1 s each time.
        val actions = (1..4).map { policy.next(1_000L * it, index, 2)!!.also { action -> index = action.extensionIndex } }
        assertEquals(listOf(0, 1, 1, 0), actions.map { it.extensionIndex })
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L), actions.map { it.delayMs })
        // A fifth attempt on the same source is refused.
        assertNull(policy.next(5_000, index, 2))
        policy.sourceChanged()
        // After sourceChanged, retries are allowed again from extension 0.
        assertEquals(0, policy.next(6_000, 0, 2)?.extensionIndex)
        policy.reset()
        // After reset, the back-off starts again at 1 s.
        assertEquals(1_000L, policy.next(7_000, 0, 1)?.delayMs)
    }

    @Test
    fun sustainedProgressRecoversAndUnstableRestartsTheStreak() {
        val policy = PlaybackRecoveryPolicy()
        policy.next(0, 0, 1); policy.next(1, 0, 1)
        // With a single extension, two retries are allowed and the third call returns null.
        assertNull(policy.next(2, 0, 1))
        assertFalse(policy.progress(1_000, 1))
        policy.unstable()
        assertFalse(policy.progress(5_000, 2))
        assertFalse(policy.progress(14_000, 3))
        // Of the progress reports made after unstable(), at 5_000, 14_000 and 15_000, only the
        // last returns true. After it, next() gives retries again.
        assertTrue(policy.progress(15_000, 4))
        assertEquals(0, policy.next(16_000, 0, 1)?.extensionIndex)
    }

    @Test
    fun budgetWithinWindowIsExhausted() {
        val policy = PlaybackRecoveryPolicy()
        var now = 1_000L
        // Twelve retries, one second apart, with a source change after each so that no per-source
        // limit applies.
        repeat(12) {
            assertFalse(policy.exhausted(now))
            assertTrue(policy.next(now, 0, 3) != null)
            policy.sourceChanged()
            now += 1_000
        }
        assertTrue(policy.exhausted(now))
        assertNull(policy.next(now, 0, 3))
        // Retries older than five minutes no longer count.
        assertFalse(policy.exhausted(now + 5 * 60_000L))
    }
}
