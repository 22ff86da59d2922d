/*
 * Turns a Retrofit reply into its body text. It returns the text for a successful reply or for an
 * error body that looks like JSON, and throws HttpException otherwise.
 */
package com.belbenix.multiplayer.data.remote

import java.io.IOException

import retrofit2.HttpException
import retrofit2.Response

import okhttp3.ResponseBody

object XtreamResponseReader {
    fun readBody(response: Response<ResponseBody>): String {
        // Read failures become an IOException, and a missing body yields an empty string.
        val raw = try {
            (response.body() ?: response.errorBody())?.string().orEmpty()
        } catch (error: Exception) {
            throw IOException("Falha ao ler resposta do servidor.", error)
        }

        if (response.isSuccessful) return raw

        // Respostas de erro com corpo JSON são repassadas ao chamador.
        val body = raw.trimStart()
        if (body.startsWith("[") || body.startsWith("{")) return raw

        throw HttpException(response)
    }
}
