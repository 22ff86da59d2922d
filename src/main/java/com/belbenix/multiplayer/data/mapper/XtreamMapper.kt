/*
 * Converts raw Xtream Codes DTOs into domain models for the account, categories, live channels,
 * movies and series. Each list mapper drops entries whose id cannot be turned into a string id,
 * trims names with a placeholder fallback, and turns most blank optional text into null. Callers
 * supply favorite id sets and progress maps keyed by the same string ids, so favorites and watch
 * progress are merged in during conversion. The object holds no state, so the functions can be
 * called in any order; mapSeriesDetails delegates each episode to the private mapEpisode and then
 * sorts.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamEpisodeDto
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesInfoResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamUserInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodInfoResponseDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import com.belbenix.multiplayer.data.remote.dto.accountStatus
import com.belbenix.multiplayer.data.remote.dto.asIntOrZero
import com.belbenix.multiplayer.data.remote.dto.asStringId
import com.belbenix.multiplayer.data.remote.dto.firstBackdropOrNull
import com.belbenix.multiplayer.data.remote.dto.isAuthenticated
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem

// Conversões DTO -> Domínio do Xtream Codes.
//
// Ordem lógica de conversão:
//
//  1. DETECTAR STATUS DA CONTA (`mapAccount`)
//     - Prioriza status explícito (`active`, `expired`, `banned`, `disabled`)
//     - Quando o status não é reconhecido, usa `isAuthenticated`.
//
//  2. CONVERTER CATEGORIAS (`mapCategories`)
//     - `category_id` numérico/string → `String`
//     - Apenas id, nome e categoria pai
//
//  3. CONVERTER LIVE (`mapLiveChannels`)
//     - IDs como `String`; textos vazios viram `null`
//
//  4. CONVERTER VOD (`mapMovies`)
//     - IDs de filme como `String`
//     - Sem `rating`, usa `rating_5based`
//
//  5. CONVERTER SÉRIES (`mapSeries`)
//     - ID como `String`
//     - Temporadas e episódios em ordem crescente
//
object XtreamMapper {

    /**
     * Detecta login/status/vencimento a partir do user_info.
     * Sem status reconhecido, considera ativa a conta autenticada.
     */
    fun mapAccount(username: String, dto: XtreamUserInfoDto): AccountInfo {
        // Lowercasing makes the match case-insensitive, e.g. "Expired" becomes "expired" and maps
        // to EXPIRED.
        val statusText = dto.accountStatus().lowercase()
        // Both "banned" and "disabled" collapse into DISABLED; an unrecognized value such as an
        // empty string yields ACTIVE only when isAuthenticated is true, otherwise UNKNOWN.
        val status = when (statusText) {
            "active" -> AccountStatus.ACTIVE
            "expired" -> AccountStatus.EXPIRED
            "banned" -> AccountStatus.DISABLED
            "disabled" -> AccountStatus.DISABLED
            else -> if (dto.isAuthenticated()) AccountStatus.ACTIVE else AccountStatus.UNKNOWN
        }
        // isTrial is true only for the exact string "1", so "true" gives false; connection counts
        // that are null or non-numeric, e.g. "n/a", become 0.
        return AccountInfo(
            username = username,
            status = status,
            expDate = dto.expDate,
            isTrial = dto.isTrial == "1",
            maxConnections = dto.maxConnections?.toIntOrNull() ?: 0,
            activeConnections = dto.activeCons?.toIntOrNull() ?: 0,
        )
    }

    /**
     * Categories without a usable id are skipped; a null or whitespace-only name such as "  "
     * trims to empty and becomes "Sem nome", while an unresolvable parent id stays null.
     */
    fun mapCategories(dtos: List<XtreamCategoryDto>): List<Category> =
        dtos.mapNotNull { dto ->
            val id = dto.categoryId.asStringId() ?: return@mapNotNull null
            Category(
                id = id,
                name = dto.categoryName?.trim().orEmpty().ifBlank { "Sem nome" },
                parentId = dto.parentId.asStringId(),
            )
        }

    /**
     * favoriteIds must hold ids in the same string form asStringId produces, since membership is
     * tested on the converted id; epgChannelId is passed through unchanged, unlike the other text
     * fields.
     */
    fun mapLiveChannels(dtos: List<XtreamLiveStreamDto>, favoriteIds: Set<String> = emptySet()): List<LiveChannel> =
        dtos.mapNotNull { dto ->
            val id = dto.streamId.asStringId() ?: return@mapNotNull null
            val name = dto.name?.trim().orEmpty().ifBlank { "Canal" }
            LiveChannel(
                id = id,
                name = name,
                logoUrl = dto.streamIcon?.takeIf { it.isNotBlank() },
                categoryId = dto.categoryId.asStringId(),
                epgChannelId = dto.epgChannelId,
                streamExtension = dto.containerExtension?.takeIf { it.isNotBlank() },
                directSource = dto.directSource?.takeIf { it.isNotBlank() },
                isFavorite = id in favoriteIds,
            )
        }

    /**
     * Each progressMap value is read as first = watched position and second = total duration in
     * milliseconds, and a missing entry gives 0 and 0. Detail fields stay null here and are filled
     * only by mapMovieDetails. rating falls back to rating5Based only when rating is null or
     * blank. catalogUpdatedAt parses added to a Long, so a non-numeric value gives 0.
     */
    fun mapMovies(
        dtos: List<XtreamVodStreamDto>,
        favoriteIds: Set<String> = emptySet(),
        progressMap: Map<String, Pair<Long, Long>> = emptyMap(),
    ): List<Movie> =
        dtos.mapNotNull { dto ->
            val id = dto.streamId.asStringId() ?: return@mapNotNull null
            // Lookup uses the converted id, so a key like "42" matches a stream id that asStringId
            // turns into "42".
            val progress = progressMap[id]
            Movie(
                id = id,
                name = dto.name?.trim().orEmpty().ifBlank { "Filme" },
                posterUrl = dto.streamIcon?.takeIf { it.isNotBlank() },
                backdropUrl = null,
                categoryId = dto.categoryId.asStringId(),
                year = dto.year?.takeIf { it.isNotBlank() },
                rating = dto.rating?.takeIf { it.isNotBlank() } ?: dto.rating5Based?.asStringId(),
                duration = null,
                plot = null,
                genre = null,
                director = null,
                cast = null,
                containerExtension = dto.containerExtension?.takeIf { it.isNotBlank() },
                directSource = dto.directSource?.takeIf { it.isNotBlank() },
                isFavorite = id in favoriteIds,
                watchProgressMs = progress?.first ?: 0L,
                watchDurationMs = progress?.second ?: 0L,
                catalogUpdatedAt = dto.added.asStringId()?.toLongOrNull() ?: 0L,
            )
        }

    /**
     * The id prefers the stream id from movie_data and falls back to the vodId argument when that
     * is missing or unresolvable. The favorite flag and the single progress pair come from the
     * caller, defaulting to 0 to 0.
     */
    fun mapMovieDetails(
        vodId: String,
        response: XtreamVodInfoResponseDto,
        favorite: Boolean,
        progress: Pair<Long, Long> = 0L to 0L,
    ): Movie {
        // Either block may be null; then every field it feeds becomes null or its placeholder, and
        // the name becomes "Filme".
        val info = response.info
        val data = response.movie_data
        return Movie(
            id = data?.streamId.asStringId() ?: vodId,
            name = info?.name?.trim().orEmpty().ifBlank { "Filme" },
            posterUrl = info?.movieImage?.takeIf { it.isNotBlank() },
            backdropUrl = info?.backdropPath.firstBackdropOrNull(),
            categoryId = data?.categoryId.asStringId(),
            year = info?.releaseDate?.takeIf { it.isNotBlank() },
            rating = info?.rating?.takeIf { it.isNotBlank() },
            duration = info?.duration?.takeIf { it.isNotBlank() },
            plot = info?.plot?.takeIf { it.isNotBlank() },
            genre = info?.genre?.takeIf { it.isNotBlank() },
            director = info?.director?.takeIf { it.isNotBlank() },
            cast = info?.cast?.takeIf { it.isNotBlank() },
            containerExtension = data?.containerExtension?.takeIf { it.isNotBlank() },
            directSource = data?.directSource?.takeIf { it.isNotBlank() },
            isFavorite = favorite,
            watchProgressMs = progress.first,
            watchDurationMs = progress.second,
        )
    }

    /**
     * Follows the same skip-on-missing-id and blank-to-null rules as the movie list;
     * catalogUpdatedAt parses lastModified to a Long, with 0 when that fails.
     */
    fun mapSeries(
        dtos: List<XtreamSeriesDto>,
        favoriteIds: Set<String> = emptySet(),
    ): List<SeriesItem> =
        dtos.mapNotNull { dto ->
            val id = dto.seriesId.asStringId() ?: return@mapNotNull null
            SeriesItem(
                id = id,
                name = dto.name?.trim().orEmpty().ifBlank { "Série" },
                posterUrl = dto.cover?.takeIf { it.isNotBlank() },
                backdropUrl = dto.backdropPath.firstBackdropOrNull(),
                categoryId = dto.categoryId.asStringId(),
                year = dto.releaseDate?.takeIf { it.isNotBlank() },
                rating = dto.rating?.takeIf { it.isNotBlank() },
                plot = dto.plot?.takeIf { it.isNotBlank() },
                genre = dto.genre?.takeIf { it.isNotBlank() },
                director = dto.director?.takeIf { it.isNotBlank() },
                cast = dto.cast?.takeIf { it.isNotBlank() },
                isFavorite = id in favoriteIds,
                catalogUpdatedAt = dto.lastModified.asStringId()?.toLongOrNull() ?: 0L,
            )
        }

    /**
     * The series id always comes from the seriesId argument rather than the response, and the same
     * id is stamped on every episode.
     */
    fun mapSeriesDetails(
        seriesId: String,
        response: XtreamSeriesInfoResponseDto,
        favorite: Boolean,
        episodeProgress: Map<String, Pair<Long, Long>> = emptyMap(),
    ): Pair<SeriesItem, List<Season>> {
        val info = response.info
        val series = SeriesItem(
            id = seriesId,
            name = info?.name?.trim().orEmpty().ifBlank { "Série" },
            posterUrl = info?.cover?.takeIf { it.isNotBlank() },
            backdropUrl = info?.backdropPath.firstBackdropOrNull(),
            categoryId = info?.categoryId.asStringId(),
            year = info?.releaseDate?.takeIf { it.isNotBlank() },
            rating = info?.rating?.takeIf { it.isNotBlank() },
            plot = info?.plot?.takeIf { it.isNotBlank() },
            genre = info?.genre?.takeIf { it.isNotBlank() },
            director = info?.director?.takeIf { it.isNotBlank() },
            cast = info?.cast?.takeIf { it.isNotBlank() },
            isFavorite = favorite,
        )
        // A null episodes map gives an empty season list. A key like "2" becomes season 2; a
        // non-numeric key like "S1" uses the first episode's season, and an empty episode list
        // gives 0. Seasons are then sorted ascending, and the sort is stable, so duplicate numbers
        // keep map order.
        val seasons = (response.episodes ?: emptyMap())
            .map { (seasonKey, episodes) ->
                // Chave não numérica: usa a temporada do primeiro episódio
                val seasonNumber = seasonKey
                    .toIntOrNull()
                    ?: episodes.firstOrNull()?.season?.asIntOrZero()
                    ?: 0
                // The title comes from the first seasons entry whose number matches the resolved
                // seasonNumber; with no match or no seasons list, the name is null.
                val seasonTitle = response.seasons
                    ?.firstOrNull { it.seasonNumber.asIntOrZero() == seasonNumber }
                    ?.name
                // Episodes with no usable id are dropped, and the rest are sorted by episode
                // number, so episodes whose number resolves to 0 come first.
                Season(
                    seasonNumber = seasonNumber,
                    name = seasonTitle,
                    episodes = episodes.mapNotNull { episode ->
                        mapEpisode(seriesId, seasonNumber, episode, episodeProgress)
                    }.sortedBy { it.episodeNumber },
                )
            }
            .sortedBy { it.seasonNumber }
        return series to seasons
    }

    /**
     * Returning null lets the caller's mapNotNull drop the episode instead of failing the whole
     * season.
     */
    private fun mapEpisode(
        seriesId: String,
        seasonNumber: Int,
        dto: XtreamEpisodeDto,
        progressMap: Map<String, Pair<Long, Long>>,
    ): Episode? {
        val id = dto.id.asStringId() ?: return null
        val progress = progressMap[id]
        // The episode's own season wins when positive; if it resolves to 0, an episode grouped
        // under key "3" gets season 3.
        val resolvedSeasonNumber = dto.season.asIntOrZero().takeIf { it > 0 } ?: seasonNumber
        // The number is 0 when unresolvable. A blank title uses the same value, e.g. number 4
        // gives "Episódio 4".
        val resolvedEpisodeNumber = dto.episodeNum.asIntOrZero()
        return Episode(
            id = id,
            seriesId = seriesId,
            seasonNumber = resolvedSeasonNumber,
            episodeNumber = resolvedEpisodeNumber,
            title = dto.title?.trim().orEmpty().ifBlank { "Episódio ${dto.episodeNum.asIntOrZero()}" },
            plot = dto.info?.plot?.takeIf { it.isNotBlank() },
            imageUrl = dto.info?.movieImage?.takeIf { it.isNotBlank() },
            duration = dto.info?.duration?.takeIf { it.isNotBlank() },
            containerExtension = dto.containerExtension?.takeIf { it.isNotBlank() },
            directSource = dto.directSource?.takeIf { it.isNotBlank() },
            watchProgressMs = progress?.first ?: 0L,
            watchDurationMs = progress?.second ?: 0L,
        )
    }
}
