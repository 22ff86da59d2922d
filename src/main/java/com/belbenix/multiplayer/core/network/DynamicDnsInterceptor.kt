/*
 * Retargets panel requests at the server held in ActiveServer. It finds the earliest Xtream anchor
 * in the request path and keeps everything from that anchor on, along with the original query. It
 * then swaps in the active server's scheme, host, port and path prefix. A request passes through
 * unchanged when no server is set, the server URL does not parse, or the path contains no anchor.
 */
package com.belbenix.multiplayer.core.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rewrites request host/port to the active playlist DNS at runtime.
 * Retrofit is primed with the app panel URL; actual panel requests are retargeted here.
 */
class DynamicDnsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val baseUrl = ActiveServer.baseUrl

        if (baseUrl.isBlank()) {
            return chain.proceed(originalRequest)
        }

        val target = baseUrl.toHttpUrlOrNull()
            ?: return chain.proceed(originalRequest)

        val originalPath = originalRequest.url.encodedPath
        val anchors = listOf("/player_api.php", "/live/", "/movie/", "/series/")
        val anchorIndex = anchors.mapNotNull { anchor ->
            originalPath.indexOf(anchor).takeIf { it >= 0 }
        }.minOrNull() ?: return chain.proceed(originalRequest)

        // Example: an active base path of /sub and a request path of /app/live/u/p/1.ts give
        // /sub/live/u/p/1.ts. A root base path of / trims to empty, so the result starts with the
        // anchor.
        val rewrittenPath = target.encodedPath.trimEnd('/') +
            originalPath.substring(anchorIndex)

        val newUrl = originalRequest.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .encodedPath(rewrittenPath)
            .build()

        return chain.proceed(
            originalRequest.newBuilder()
                .url(newUrl)
                .build()
        )
    }
}
