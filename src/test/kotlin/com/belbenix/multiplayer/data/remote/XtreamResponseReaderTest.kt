/*
 * Checks XtreamResponseReader.readBody on Retrofit responses. The body of a successful response is
 * passed on to XtreamFlexibleParser whatever it holds. An error status still yields its body when
 * that body is JSON. Otherwise readBody throws HttpException carrying the response's code.
 */
package com.belbenix.multiplayer.data.remote

import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class XtreamResponseReaderTest {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun body(text: String): ResponseBody = text.toResponseBody("application/json".toMediaType())

    /**
     * Reads the body and parses it as a list of categories, keeping only the names so that each
     * test compares plain strings.
     */
    private fun categories(response: Response<ResponseBody>) =
        XtreamFlexibleParser.parseList<XtreamCategoryDto>(json, XtreamResponseReader.readBody(response))
            .map { it.categoryName }

    @Test
    fun `a successful body is read whatever it holds`() {
        assertEquals(listOf("Filmes"), categories(Response.success(body("""[{"category_id":"1","category_name":"Filmes"}]"""))))
        // Neither an HTML page nor an account object makes readBody throw on success; the parser
        // turns both into an empty list.
        assertTrue(categories(Response.success(body("<html>Login</html>"))).isEmpty())
        assertTrue(categories(Response.success(body("""{"user_info":{"auth":0}}"""))).isEmpty())
    }

    @Test
    fun `an error status with a json body is still parsed`() {
        val map = """{"5":{"category_id":5,"category_name":"Esportes"}}"""
        assertEquals(listOf("Esportes"), categories(Response.error(404, body(map))))
        // Whitespace before the array does not stop this error body from being treated as JSON.
        assertEquals(listOf("Séries"), categories(Response.error(500, body("""  [{"category_name":"Séries"}]"""))))
    }

    @Test
    fun `an error status without a json body throws HttpException`() {
        val error = assertThrows(HttpException::class.java) {
            XtreamResponseReader.readBody(Response.error(401, body("<html>Unauthorized</html>")))
        }
        assertEquals(401, error.code())
        // An empty error body does not count as JSON, so it throws as well.
        assertThrows(HttpException::class.java) { XtreamResponseReader.readBody(Response.error(503, body(""))) }
    }
}
