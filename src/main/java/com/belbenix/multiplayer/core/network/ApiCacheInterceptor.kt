package com.belbenix.multiplayer.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Prevents caching for mutable Xtream endpoints.
 */
class ApiCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val encodedPath = request.url.encodedPath
        val isMutableEndpoint =
            encodedPath.endsWith("/player_api.php") && request.url.queryParameter("action") == null ||
                url.contains("get_live_") ||
                url.contains("") ||
                url.contains("get_series") ||
                url.contains("/live/") ||
                url.contains("/movie/") ||
                url.contains("/series/")

        val response = chain.proceed(
            if (isMutableEndpoint) {
                request.newBuilder()
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
            } else {
                request
            }
        )

        // header() replaces any Cache-Control value the server sent rather than adding a second
        // one.
        return if (isMutableEndpoint) {
            response.newBuilder()
                .header("Cache-Control", "no-cache, no-store")
                .removeHeader("Pragma")
                .build()
        } else {
            response
        }
    }
}
