/*
 * Turns any Throwable into an AppError by testing its runtime type in order, and the first match
 * wins. Network and TLS failures come first, then Retrofit HTTP status codes and memory
 * exhaustion, and last IllegalStateException messages compared against known AppError texts.
 */
@file:JvmName("AppErrorKt")

package com.belbenix.multiplayer.core.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import retrofit2.HttpException

fun Throwable.toAppError(): AppError = when (this) {
    is UnknownHostException, is ConnectException -> AppError.NoInternet
    is SocketTimeoutException -> AppError.Timeout
    is SSLException -> AppError.ServerUnavailable
    is HttpException -> when (code()) {
        // Both 401 and 403 count as bad credentials. A 404, for example, falls to else and yields
        // a Generic that names code 404.
        401, 403 -> AppError.InvalidCredentials
        in 500..599 -> AppError.ServerUnavailable
        else -> AppError.Generic("Não foi possível carregar o conteúdo (código ${code()}).")
    }
    is OutOfMemoryError -> AppError.Generic("Catálogo muito grande. Selecione uma categoria.")
    is IllegalStateException -> {
        val msg = message ?: ""
        // A message exactly equal to one of these userMessage texts becomes that case again. Any
        // other message passes through unchanged inside Generic.
        when (msg) {
            AppError.InvalidCredentials.userMessage -> AppError.InvalidCredentials
            AppError.AccountExpired.userMessage -> AppError.AccountExpired
            AppError.AccountDisabled.userMessage -> AppError.AccountDisabled
            AppError.InvalidResponse.userMessage -> AppError.InvalidResponse
            else -> AppError.Generic(message ?: AppError.Generic().userMessage)
        }
    }
    else -> AppError.Generic(message?.takeIf { it.isNotBlank() && it.length < 120 } ?: "Não foi possível concluir a operação.")
}
