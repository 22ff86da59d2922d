/*
 * Checks that a live URL is built as base/live/user/password/id and gets ".ts" when no extension
 * is given, with a space in the password percent-encoded. ActiveServer.baseUrl is shared state, so
 * the test restores it in finally.
 */
package com.belbenix.multiplayer.core.network

import org.junit.Assert.assertEquals
import org.junit.Test

class XtreamUrlBuilderTest {
    @Test
    fun aLiveChannelWithoutAnExtensionPlaysAsTs() {
        val before = ActiveServer.baseUrl
        ActiveServer.baseUrl = "http://iptv.example/"
        try {
            assertEquals("http://iptv.example/live/demo/demo%20123/101.ts", XtreamUrlBuilder.buildLiveStreamUrl("demo", "demo 123", "101", null))
        } finally {
            ActiveServer.baseUrl = before
        }
    }
}
