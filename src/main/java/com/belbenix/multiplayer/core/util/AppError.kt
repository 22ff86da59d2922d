/*
 * Closed set of failures, each carrying the Portuguese text shown to the user. The fixed cases are
 * singletons, and Generic accepts any message.
 */
package com.belbenix.multiplayer.core.util

/**
 * userMessage also works as a lookup key: toAppError compares IllegalStateException messages with
 * these texts, so editing one changes which case gets recovered.
 */
sealed class AppError(val userMessage: String) {
    data object NoInternet : AppError("Sem conexão com a internet.")
    data object Timeout : AppError("Tempo de conexão esgotado. Tente novamente.")
    data object InvalidCredentials : AppError("Usuário ou senha incorretos.")
    data object AccountExpired : AppError("Sua conta expirou. Entre em contato com o provedor.")
    data object AccountDisabled : AppError("Sua conta está desativada.")
    data object ServerUnavailable : AppError("Servidor indisponível no momento.")
    data object InvalidResponse : AppError("Resposta inválida do servidor.")
    data class Generic(val message: String = "Não foi possível concluir a operação.") : AppError(message)
}
