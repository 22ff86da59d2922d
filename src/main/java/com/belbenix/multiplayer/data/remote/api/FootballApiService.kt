/*
 * Declares suspending Retrofit calls that fetch football data from full URLs given by the caller.
 */
package com.belbenix.multiplayer.data.remote.api

import com.belbenix.multiplayer.data.remote.dto.FootballMatchDto
import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Url

interface FootballApiService {
    @GET
    suspend fun getMatches(@Url url: String): List<FootballMatchDto>

    /**
     * Returns untyped JSON, leaving the caller to pick out fields itself.
     */
    @GET
    suspend fun getScoreboard(@Url url: String): JsonObject
}
