/*
 * Validates and parses watch appointments in the São Paulo time zone. error checks a candidate
 * against existing appointments and returns the first Portuguese message that applies, or null.
 * start turns free-form day and time text into epoch milliseconds. matches does
 * accent-insensitive, whole-word name search built on normalize.
 */
package com.belbenix.multiplayer.data.repository

import java.text.Normalizer
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object WatchAppointmentRules {
    val zone: TimeZone get() = TimeZone.getTimeZone("America/Sao_Paulo")
    /**
     * Builds the day key in São Paulo time, whatever the device's zone.
     */
    fun day(at: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }.format(Date(at))
    fun error(items: List<WatchAppointment>, candidate: WatchAppointment, now: Long): String? = when {
        candidate.startsAt <= now -> "Escolha um horário futuro."
        candidate.endsAt <= candidate.startsAt -> "O término deve ser depois do início."
        // Rejects a fourth appointment by the same owner on one São Paulo day.
        items.count { it.owner == candidate.owner && day(it.startsAt) == day(candidate.startsAt) } >= 3 -> "Você já tem três agendamentos neste dia."
        // Intervals are half-open, so appointments from 10:00 to 11:00 and from 11:00 to 12:00 can
        // both exist.
        items.any { it.owner == candidate.owner && candidate.startsAt < it.endsAt && candidate.endsAt > it.startsAt } -> "Este horário se sobrepõe a outro agendamento."
        else -> null
    }
    fun normalize(name: String) = Normalizer.normalize(name.lowercase().replace("+", " plus "), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), " ").trim()
    /**
     * "HBO+" normalizes to "hbo plus", so the query "plus" matches but "plu" does not.
     */
    fun matches(name: String, query: String): Boolean { val haystack = normalize(name); val needle = normalize(query); return needle.isNotEmpty() && (haystack == needle || haystack.startsWith("$needle ") || haystack.contains(" $needle ") || haystack.endsWith(" $needle")) }
    fun start(date: String, time: String, now: Long = System.currentTimeMillis()): Long? {
        val dateValue = date.trim()
        // "Amanhã" means now plus 24 hours, formatted as a São Paulo day.
        val day = when { dateValue.isEmpty() || dateValue.equals("hoje", true) -> day(now); dateValue.equals("amanhã", true) || dateValue.equals("amanha", true) -> day(now + 86_400_000); else -> Regex("\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?").find(dateValue)?.value?.let { if (it.count { c -> c == '/' } == 1) "$it/${day(now).take(4)}" else it } ?: return null }
        // Accepts times such as "9h30" or "21:05:00" and drops the seconds.
        val value = Regex("^(\\d{1,2})[:hH](\\d{2})(?::\\d{2})?(?:\\s.*)?$").matchEntire(time.trim()) ?: return null
        val clock = "${value.groupValues[1].padStart(2, '0')}:${value.groupValues[2]}"
        // Each format parses strictly and must consume the whole text. A date without a year was
        // given the current year of now above, so 29/02 parses in a leap year.
        return listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm").firstNotNullOfOrNull { format ->
            runCatching { val text = "$day $clock"; val position = ParsePosition(0); SimpleDateFormat(format, Locale.ROOT).apply { timeZone = zone; isLenient = false }.parse(text, position)?.takeIf { position.index == text.length } }.getOrNull()?.time
        }
    }
}
