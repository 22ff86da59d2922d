/*
 * Tests WatchAppointmentRules. error checks a new appointment against the same owner's existing
 * ones and returns a Portuguese message, or null when the appointment is allowed. start turns a
 * day word or date plus a clock time into epoch milliseconds in São Paulo time. matches compares
 * channel names by whole words, with accents removed.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchAppointmentRulesTest {
    private val channel = LiveChannel("1", "SporTV", null, null, null, null, null)
    private val hour = 3_600_000L
    // 2026-12-18 12:00 in São Paulo (UTC-3).
    private val now = 1_797_606_000_000L

    /**
     * Appointments default to one hour with a shared owner, so only the start differs unless a
     * test says otherwise.
     */
    private fun appointment(start: Long, end: Long = start + hour, owner: String = "demo") =
        WatchAppointment(owner = owner, title = "Jogo", startsAt = start, endsAt = end, channel = channel)

    @Test
    fun errorRejectsPastInvertedOverlappingAndAFourthOfTheDay() {
        // A start equal to now already counts as in the past.
        assertEquals("Escolha um horário futuro.", WatchAppointmentRules.error(emptyList(), appointment(now), now))
        assertEquals("O término deve ser depois do início.", WatchAppointmentRules.error(emptyList(), appointment(now + hour, now + hour), now))
        val existing = listOf(appointment(now + hour))
        // Starting one millisecond inside the existing hour is enough to overlap.
        assertEquals("Este horário se sobrepõe a outro agendamento.", WatchAppointmentRules.error(existing, appointment(now + hour + 1), now))
        // Half-open intervals: back to back is fine, and other owners never collide.
        assertNull(WatchAppointmentRules.error(existing, appointment(now + 2 * hour), now))
        assertNull(WatchAppointmentRules.error(existing, appointment(now + hour, owner = "ana"), now))
        val three = listOf(appointment(now + hour), appointment(now + 3 * hour), appointment(now + 5 * hour))
        // The fourth appointment of the day is refused although none of them overlap, since they
        // start at now+1h, +3h, +5h and +7h.
        assertEquals("Você já tem três agendamentos neste dia.", WatchAppointmentRules.error(three, appointment(now + 7 * hour), now))
    }

    @Test
    fun startParsesDaysAndClockTimesInSaoPaulo() {
        // now is at 12:00, so "21h30" today is 9 h 30 min later. "amanhã", a full date and a
        // day/month date all give the next day at 12:00.
        assertEquals(now + 9 * hour + 30 * 60_000, WatchAppointmentRules.start("hoje", "21h30", now))
        assertEquals(now + 24 * hour, WatchAppointmentRules.start("amanhã", "12:00:00", now))
        assertEquals(now + 24 * hour, WatchAppointmentRules.start("19/12/2026", "12:00", now))
        assertEquals(now + 24 * hour, WatchAppointmentRules.start("19/12", "12:00", now))
        // An hour of 25, or a day phrase that is not recognised, gives null rather than throwing.
        assertNull(WatchAppointmentRules.start("hoje", "25:00", now))
        assertNull(WatchAppointmentRules.start("ontem à noite", "12:00", now))
    }

    @Test
    fun matchesWholeWordsWithoutAccents() {
        assertTrue(WatchAppointmentRules.matches("ESPN Brasil HD", "brasil"))
        // "+" is read as the word "plus", but a mere prefix of a word does not match.
        assertTrue(WatchAppointmentRules.matches("HBO+", "plus"))
        assertFalse(WatchAppointmentRules.matches("HBO+", "plu"))
        assertTrue(WatchAppointmentRules.matches("Canal Esporte", "canal ésporte"))
    }
}
