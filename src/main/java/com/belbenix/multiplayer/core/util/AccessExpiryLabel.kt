package com.belbenix.multiplayer.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Texto de validade em minutos ou horas e minutos (menos de 24h) ou data completa (24h+). */
fun accessExpiryLabel(
    expirySeconds: Long?,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
): String {
    if (expirySeconds == null || expirySeconds <= 0L) return "Validade não informada"
    val seconds = expirySeconds - nowSeconds
    if (seconds <= 0L) return "Acesso vencido"
    // Rounds up, so 1 second left shows 1 min and 3601 seconds show 1 h 1 min.
    val minutes = (seconds + 59) / 60
    if (seconds < 86_400L) {
        if (minutes < 60L) return "Vence em $minutes min"
        return "Vence em ${minutes / 60} h ${minutes % 60} min"
    }
    // Built per call because SimpleDateFormat is not thread-safe; uses the device time zone.
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    return "Vence em ${fmt.format(Date(expirySeconds * 1000))}"
}
