/*
 * Picks the name shown for a profile and validates names typed for a profile.
 */
package com.belbenix.multiplayer.domain.model

/**
 * A non-blank customName wins untrimmed, then a trimmed serverName, else username; ("ana", " ", "
 * Ana ") gives "Ana".
 */
fun profileDisplayName(username: String, customName: String?, serverName: String?): String {
    return customName?.takeIf { it.isNotBlank() } ?: serverName?.trim()?.takeIf { it.isNotBlank() } ?: username
}

/**
 * Returns the trimmed value; require throws IllegalArgumentException when it is empty, longer than
 * 40 characters, or holds control characters such as newlines.
 */
fun normalizeProfileName(value: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "Informe o nome do perfil." }
    require(normalized.length <= 40) { "Use no maximo 40 caracteres." }
    require(normalized.none { it.isISOControl() }) { "Use um nome em uma unica linha." }
    return normalized
}

enum class MatchPlayStatus { LIVE, UPCOMING, FINISHED }

/**
 * One match of the day, whatever its source; date is "hoje" or dd/MM/yyyy, time is HH:mm, and
 * scores are "-" until the match starts.
 */
data class FootballMatch(
    val competition: String,
    val leagueLogo: String?,
    val date: String,
    val time: String,
    val team1: String,
    val team2: String,
    val team1Logo: String?,
    val team2Logo: String?,
    val score1: String,
    val score2: String,
    val period: String,
    val playStatus: MatchPlayStatus,
    val channels: List<FootballChannel>,
)
