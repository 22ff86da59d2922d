package com.belbenix.multiplayer.data.remote.api

import com.belbenix.multiplayer.data.remote.dto.XtreamAuthResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesInfoResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamShortEpgResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodInfoResponseDto
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The Xtream Codes player API. Every path holds `player_api.php`, which is what lets
 * `DynamicDnsInterceptor` send the request to the active DNS instead of the panel host. The action
 * is fixed in each path; a null `categoryId` drops `category_id` from the query and so asks for
 * every category. The list endpoints return the raw response, read with `XtreamResponseReader`
 * and parsed tolerantly, because panels answer them with arrays, id-keyed objects or HTML.
 */
interface XtreamApiService {

    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String,
    ): XtreamAuthResponseDto

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): Response<ResponseBody>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String,
    ): XtreamVodInfoResponseDto

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String,
    ): XtreamSeriesInfoResponseDto

    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: String,
        @Query("limit") limit: Int,
    ): XtreamShortEpgResponseDto
}
