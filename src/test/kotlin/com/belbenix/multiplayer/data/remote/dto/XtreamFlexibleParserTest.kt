/*
 * Pins XtreamFlexibleParser.parseList, which reads either a top-level array or an object whose
 * values are entries, and returns an empty list for anything else. It also pins decodeMaybeBase64,
 * which decodes base64 text and returns other input unchanged. The tests run under Robolectric
 * with a plain Application in place of the app's own.
 */
package com.belbenix.multiplayer.data.remote.dto

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class XtreamFlexibleParserTest {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private fun ids(body: String) =
        XtreamFlexibleParser.parseList<XtreamLiveStreamDto>(json, body).map { it.streamId.asStringId() }

    @Test
    fun `arrays and id-keyed objects both give their entries, scalars and bad entries dropped`() {
        assertEquals(listOf("1", "2"), ids("""[{"stream_id":1},{"stream_id":"2"}]"""))
        // In the object form the keys are ignored and only object values are read; "c":3 is a
        // scalar and gives no entry.
        assertEquals(listOf("1", "2"), ids("""{"a":{"stream_id":1},"b":{"stream_id":"2"},"c":3}"""))
        // One malformed entry (name given as an object) is dropped on its own, without failing the
        // whole list.
        assertEquals(listOf("2"), ids("""[{"stream_id":1,"name":{"x":1}},{"stream_id":"2"}]"""))
    }

    @Test
    fun `html, blank, broken and non-list bodies give nothing`() {
        assertTrue(ids("<html><body>502 Bad Gateway</body></html>").isEmpty())
        assertTrue(ids("   ").isEmpty())
        assertTrue(ids("{not json").isEmpty())
        // null is valid JSON but not a list, so it also yields nothing.
        assertTrue(ids("null").isEmpty())
    }

    @Test
    fun `account and epg objects are not read as lists`() {
        // Objects shaped like an account reply or an EPG reply are not read as id-keyed entries.
        assertTrue(ids("""{"user_info":{"auth":0},"server_info":{"url":"x"}}""").isEmpty())
        assertTrue(ids("""{"epg_listings":[{"title":"x"}]}""").isEmpty())
        // filterNotNull keeps only the entries that have an id, so this checks that "9" is still
        // read next to user_info.
        assertEquals(listOf("9"), ids("""{"user_info":{"auth":1},"9":{"stream_id":9}}""").filterNotNull())
    }

    @Test
    fun `decodeMaybeBase64 decodes base64 text and keeps anything else`() {
        assertEquals("Jornal Nacional", XtreamFlexibleParser.decodeMaybeBase64("Sm9ybmFsIE5hY2lvbmFs"))
        // Surrounding spaces are trimmed before decoding, and the result is UTF-8 text with
        // accents.
        assertEquals("Ação", XtreamFlexibleParser.decodeMaybeBase64(" QcOnw6Nv "))
        assertEquals("Futebol ao vivo!", XtreamFlexibleParser.decodeMaybeBase64("Futebol ao vivo!"))
        // Plain letters decode leniently to bytes that are not UTF-8 text.
        assertEquals("Novela", XtreamFlexibleParser.decodeMaybeBase64("Novela"))
        // Null and blank input both give an empty string.
        assertEquals("", XtreamFlexibleParser.decodeMaybeBase64(null))
        assertEquals("", XtreamFlexibleParser.decodeMaybeBase64("  "))
    }
}
