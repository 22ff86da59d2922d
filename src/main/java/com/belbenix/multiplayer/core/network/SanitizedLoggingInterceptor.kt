/*
 * Logs each call's request and response lines at BASIC level through Android's log, masking
 * credentials first. sanitizeUrl hides credential query parameters and the user and password
 * segments of stream paths. sanitizeLogMessage then replaces any remaining username or password
 * entry, in either JSON or query style, with ***.
 */
package com.belbenix.multiplayer.core.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Sanitizes credentials in logs while enabling HTTP traffic visibility in debug.
 */
class SanitizedLoggingInterceptor : Interceptor {

    companion object {
        private const val TAG = "MultiPlayerNetwork"
        private val SENSITIVE_PATTERNS = listOf(
            Regex("\"username\"\\s*:\\s*\"[^\"]*\"", RegexOption.IGNORE_CASE),
            Regex("\"password\"\\s*:\\s*\"[^\"]*\"", RegexOption.IGNORE_CASE),
            Regex("username=[^&\\s]*", RegexOption.IGNORE_CASE),
            Regex("password=[^&\\s]*", RegexOption.IGNORE_CASE)
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val logging = HttpLoggingInterceptor { message ->
            // Path-style stream URLs carry credentials too, so mask those before logging
            Log.d(TAG, sanitizeLogMessage(sanitizeUrl(message)))
        }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        return logging.intercept(chain)
    }

    private fun sanitizeUrl(url: String): String {
        return url
            .replace(Regex("username=[^&]*"), "username=***")
            .replace(Regex("password=[^&]*"), "password=***")
            .replace(Regex("/live/[^/]+/[^/]+/"), "/live/***/***/")
            .replace(Regex("/movie/[^/]+/[^/]+/"), "/movie/***/***/")
            .replace(Regex("/series/[^/]+/[^/]+/"), "/series/***/***/")
    }

    /**
     * Runs after sanitizeUrl, so the username=*** left by the first pass is itself matched and
     * replaced, giving ***&*** in the final line.
     */
    private fun sanitizeLogMessage(message: String): String {
        var sanitized = message
        for (pattern in SENSITIVE_PATTERNS) {
            sanitized = pattern.replace(sanitized, "***")
        }
        return sanitized
    }
}
