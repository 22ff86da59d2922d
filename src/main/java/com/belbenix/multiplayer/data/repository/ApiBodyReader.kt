package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.remote.XtreamResponseReader
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Response

// Runs the API call and reads the body of its response as text.
internal class ApiBodyReader(
    private val call: suspend () -> Response<ResponseBody>
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return XtreamResponseReader.readBody(call())
    }
}
