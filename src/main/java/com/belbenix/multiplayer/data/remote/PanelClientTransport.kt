/*
 * Sends panel requests over HTTP and turns the replies into JSON objects. Both suspend functions
 * read the base URL from the supplier on every call and run the blocking OkHttp call on the IO
 * dispatcher, using one shared client. A reply is accepted only when it has a 2xx status and its
 * body parses as a JSON object whose "ok" field is true. If a config fetch fails, it throws a
 * plain IllegalStateException. If a client action fails, it throws PanelHttpException with the
 * status and the server's message.
 */
package com.belbenix.multiplayer.data.remote

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PanelClientTransport(
    private val baseUrl: () -> String,
) {
    /**
     * The client does not follow redirects, so a 3xx reply counts as unsuccessful and is rejected
     * below. Failed connections reach the caller instead of being retried.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .callTimeout(80, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .build()

    suspend fun publicConfig(): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl().trimEnd('/')}/api/config.php")
            .header("Accept", "application/json")
            .get()
            .build()

        http.newCall(request).execute().use { response ->
            val data = runCatching {
                // Invalid JSON or a body that is not an object, such as an array, gives null
                // instead of throwing.
                Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            }.getOrNull()

            // The null check here lets data be returned as non-null. A 200 reply carrying {"ok":
            // false} still fails.
            if (!response.isSuccessful || (data?.get("ok") as? JsonPrimitive)?.booleanOrNull != true || data == null) {
                error("Não foi possível atualizar as configurações do painel (${response.code}).")
            }

            data
        }
    }

    suspend fun request(
        action: String,
        values: Map<String, String>,
        token: String?,
    ): JsonObject = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("action", action)
            // These entries are written after action, so a key named action in values replaces it.
            values.forEach { (key, value) -> put(key, value) }
        }

        val request = Request.Builder()
            .url("${baseUrl().trimEnd('/')}/api/client.php")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .apply {
                // A null or blank token sends the request without an Authorization header.
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }
            .build()

        http.newCall(request).execute().use { response ->
            val data = runCatching {
                Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            }.getOrNull()

            if (!response.isSuccessful || (data?.get("ok") as? JsonPrimitive)?.booleanOrNull != true || data == null) {
                // A non-blank server message is used first. For a 503 reply with an unparsable
                // body, the fallback text includes 503.
                throw PanelHttpException(
                    status = response.code,
                    message = (data?.get("message") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: "Painel indisponível (${response.code}). Verifique a conexão.",
                )
            }

            data
        }
    }
}
