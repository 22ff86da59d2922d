/*
 * Assembles the network stack by hand. The OkHttp client runs its interceptors in the order added,
 * so the host rewrite happens before the cache headers are set, and the logger sees the final URL.
 * A Retrofit instance is built on that client, and the XtreamApiService proxy comes from it.
 * Retrofit's default base is the panel URL, so PanelUrl.initialize must have run first.
 */
package com.belbenix.multiplayer.core.network

import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Manual dependency provider for the network stack.
 * Supports multiple distinct base URLs by allowing custom creation of Retrofit.
 */
object NetworkModule {

    /**
     * Tolerant decoding: unknown keys are skipped and loosely formatted JSON is accepted. Missing
     * nullable fields decode as null, and coerceInputValues turns a null for a non-nullable
     * property that has a default into that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    fun createOkHttpClient(isDebug: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(DynamicDnsInterceptor())
            .addInterceptor(ApiCacheInterceptor())

        if (isDebug) {
            builder.addInterceptor(SanitizedLoggingInterceptor())
        } else {
            builder.addInterceptor(NoOpLoggingInterceptor())
        }

        return builder.build()
    }

    fun createRetrofit(
        okHttpClient: OkHttpClient,
        baseUrl: String = PanelUrl.decode() + "/"
    ): Retrofit {
        val contentType = "application/json".toMediaType()
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended when
        // absent.
        val safeBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

        return Retrofit.Builder()
            .baseUrl(safeBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
    }

    fun createApiService(retrofit: Retrofit): XtreamApiService {
        return retrofit.create(XtreamApiService::class.java)
    }
}
