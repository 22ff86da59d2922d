/*
 * Passes every request straight through, standing in for logging in non-debug builds.
 */
package com.belbenix.multiplayer.core.network

import okhttp3.Interceptor
import okhttp3.Response

class NoOpLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
