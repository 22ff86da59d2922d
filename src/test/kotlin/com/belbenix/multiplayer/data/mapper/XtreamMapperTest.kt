/*
 * Drives XtreamMapper with DTOs decoded from hand-written panel JSON and pins how loose,
 * mixed-type fields become domain models. Each test decodes JSON with a lenient Json instance,
 * runs one mapper function and asserts the mapped fields. The functions under test cover accounts,
 * live channels, movies, movie details, series and series details. Favourites go in as sets of
 * string ids. Watch progress goes in as a map from a stream or episode id to a (progress,
 * duration) pair in milliseconds.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.data.remote.dto.XtreamAuthResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesInfoResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodInfoResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import com.belbenix.multiplayer.domain.model.AccountStatus
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class XtreamMapperTest {

    /**
     * coerceInputValues turns a null or invalid value for a non-null field that has a default into
     * that default. explicitNulls = false lets nullable fields that are missing from the JSON
     * decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }

    /**
     * Wraps the given user_info object in an auth response and maps it under a fixed username; the
     * !! fails the test if user_info did not decode.
     */
    private fun account(userInfo: String) =
        XtreamMapper.mapAccount("ana", json.decodeFromString<XtreamAuthResponseDto>("""{"user_info":$userInfo}""").userInfo!!)

    @Test
    fun `account status follows the explicit status, then the auth flag`() {
        // " Active " still gives ACTIVE even though auth is 0, so the status text is trimmed and
        // takes precedence over the auth flag.
        assertEquals(AccountStatus.ACTIVE, account("""{"status":" Active ","auth":0}""").status)
        assertEquals(AccountStatus.EXPIRED, account("""{"status":"Expired","auth":1}""").status)
        // "Banned" also maps to DISABLED, so more than one status word leads to that state.
        assertEquals(AccountStatus.DISABLED, account("""{"status":"Banned","auth":1}""").status)
        assertEquals(AccountStatus.DISABLED, account("""{"status":"disabled"}""").status)
        // An unrecognised status such as "Trial" falls back to auth. The string "1" and, on the
        // next line, "true" count as authorised, while auth 2 gives UNKNOWN.
        assertEquals(AccountStatus.ACTIVE, account("""{"status":"Trial","auth":"1"}""").status)
        assertEquals(AccountStatus.ACTIVE, account("""{"auth":"true"}""").status)
        assertEquals(AccountStatus.UNKNOWN, account("""{"status":"Trial","auth":2}""").status)
    }

    @Test
    fun `account keeps exp_date raw and reads trial and connection counts leniently`() {
        // exp_date stays as the raw string. is_trial "1" becomes true and max_connections "2"
        // becomes 2. The non-numeric active_cons "x" falls back to 0 instead of failing the
        // mapping.
        val info = account("""{"status":"Active","exp_date":"1767225600","is_trial":"1","max_connections":"2","active_cons":"x"}""")
        assertEquals("1767225600", info.expDate)
        assertTrue(info.isTrial)
        assertEquals(2, info.maxConnections)
        assertEquals(0, info.activeConnections)
        assertFalse(account("""{"is_trial":"0"}""").isTrial)
        // A null exp_date stays null rather than becoming text.
        assertNull(account("""{"exp_date":null}""").expDate)
    }

    @Test
    fun `live channels take string or number ids, drop entries without one and mark favourites`() {
        // stream_id 7 and "8" both become string ids. The literal string "null" and a missing
        // stream_id both drop their entry, so only two channels remain.
        val dtos = json.decodeFromString<List<XtreamLiveStreamDto>>(
            """[{"stream_id":7,"name":" ","stream_icon":"","category_id":3,"container_extension":"ts"},
               {"stream_id":"8","name":"Globo","direct_source":"http://x/8.m3u8"},
               {"stream_id":"null","name":"Sem id"},{"name":"Sem id"}]""",
        )
        val channels = XtreamMapper.mapLiveChannels(dtos, favoriteIds = setOf("8"))
        assertEquals(listOf("7", "8"), channels.map { it.id })
        // A blank name falls back to "Canal", and an empty stream_icon becomes a null logo rather
        // than an empty URL.
        assertEquals("Canal", channels[0].name)
        assertNull(channels[0].logoUrl)
        assertEquals("3", channels[0].categoryId)
        assertEquals("ts", channels[0].streamExtension)
        assertEquals(listOf(false, true), channels.map { it.isFavorite })
        assertEquals("http://x/8.m3u8", channels[1].directSource)
    }

    @Test
    fun `movies fall back to rating_5based and carry added time and watch progress`() {
        val dtos = json.decodeFromString<List<XtreamVodStreamDto>>(
            """[{"stream_id":"10","name":"A","rating":"","rating_5based":4.5,"added":"1700000000"},
               {"stream_id":11,"name":"B","rating":"7.1","added":1700000001}]""",
        )
        // The second argument is the favourite id set and the third maps stream "10" to 60 000 ms
        // of progress out of 120 000 ms.
        val movies = XtreamMapper.mapMovies(dtos, setOf("11"), mapOf("10" to (60_000L to 120_000L)))
        // Movie "10" has an empty rating, so rating_5based 4.5 is used, as text. Movie "11" keeps
        // its own "7.1". added, given as a string or a number, becomes the Long catalogUpdatedAt.
        assertEquals(listOf("4.5", "7.1"), movies.map { it.rating })
        assertEquals(listOf(1_700_000_000L, 1_700_000_001L), movies.map { it.catalogUpdatedAt })
        assertEquals(60_000L to 120_000L, movies[0].watchProgressMs to movies[0].watchDurationMs)
        assertEquals(listOf(false, true), movies.map { it.isFavorite })
    }

    @Test
    fun `movie details prefer the stream id of movie_data and read releasedate`() {
        val response = json.decodeFromString<XtreamVodInfoResponseDto>(
            """{"info":{"name":"Filme","releasedate":"2020-01-01","backdrop_path":["http://b/1.jpg"]},
               "movie_data":{"stream_id":55,"category_id":"9","container_extension":"mkv"}}""",
        )
        // The requested id "54" is overridden by movie_data's stream_id 55. A backdrop_path given
        // as an array yields the URL it holds.
        val movie = XtreamMapper.mapMovieDetails("54", response, favorite = true, progress = 1L to 2L)
        assertEquals("55", movie.id)
        assertEquals("2020-01-01", movie.year)
        assertEquals("http://b/1.jpg", movie.backdropUrl)
        assertEquals("mkv", movie.containerExtension)
        // With an empty response there is no movie_data, so the requested id is kept; progress is
        // left out here and takes its default.
        assertEquals("54", XtreamMapper.mapMovieDetails("54", XtreamVodInfoResponseDto(), false).id)
    }

    @Test
    fun `series read releaseDate and last_modified`() {
        // Series read series_id, the camel-case releaseDate and last_modified. backdrop_path given
        // as a plain string is taken as is, unlike the array form in movie details.
        val series = XtreamMapper.mapSeries(
            json.decodeFromString<List<XtreamSeriesDto>>(
                """[{"series_id":3,"name":"S","releaseDate":"2019","last_modified":"1600000000","backdrop_path":"http://b.jpg"}]""",
            ),
        ).single()
        assertEquals("3", series.id)
        assertEquals("2019", series.year)
        assertEquals(1_600_000_000L, series.catalogUpdatedAt)
        assertEquals("http://b.jpg", series.backdropUrl)
    }

    @Test
    fun `series details sort seasons and episodes and resolve season numbers`() {
        // Episodes are keyed by season as strings and listed out of order. The non-numeric key
        // "extras" holds an episode that names season "3" itself. The expected seasons 1, 2, 3
        // show that the seasons come out sorted and that this episode lands in season 3.
        val response = json.decodeFromString<XtreamSeriesInfoResponseDto>(
            """{"info":{"name":"Série X"},
               "seasons":[{"season_number":"2","name":"Temporada dois"}],
               "episodes":{
                 "2":[{"id":"22","episode_num":"2","title":""},{"id":21,"episode_num":1,"title":"Um","info":{"movie_image":"http://i/21.jpg"}}],
                 "extras":[{"id":"31","season":"3","episode_num":"1"}],
                 "1":[{"id":"11","episode_num":"1"},{"episode_num":"2"}]}}""",
        )
        val (series, seasons) = XtreamMapper.mapSeriesDetails("77", response, favorite = false, mapOf("21" to (5L to 9L)))
        assertEquals("Série X", series.name)
        assertEquals(listOf(1, 2, 3), seasons.map { it.seasonNumber })
        // Season 2's name comes from the seasons list, matched through season_number "2".
        assertEquals("Temporada dois", seasons[1].name)
        // Season 1 keeps only "11", because the entry without an id is dropped.
        assertEquals(listOf("11"), seasons[0].episodes.map { it.id })
        val second = seasons[1].episodes
        // Episodes are sorted by episode_num, so "21" (1) comes before "22" (2) although it is
        // listed second. The empty title of "22" becomes "Episódio 2".
        assertEquals(listOf("21", "22"), second.map { it.id })
        assertEquals("Episódio 2", second[1].title)
        assertEquals("http://i/21.jpg", second[0].imageUrl)
        assertEquals(5L to 9L, second[0].watchProgressMs to second[0].watchDurationMs)
        // Each episode carries the series id passed to the mapper, not one from the response.
        assertEquals("77", second[0].seriesId)
    }
}
