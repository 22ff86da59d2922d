/*
 * Refreshes the home screen rows by running three concurrent jobs in one scope: movies with
 * new-addition highlights, series, and channels. The movie and series jobs are skipped when reuse
 * is true. Each job writes its own part of _uiState and, on failure, sets the shared homeError
 * message. Once all three jobs finish, the suggestions timestamp is set only for a fresh load with
 * no error.
 */
package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun HomeViewModel.loadHomeJobs(reuse: Boolean, force: Boolean) = coroutineScope {
    listOf(
        launch {
            if (reuse) return@launch
            // Cancellation is rethrown so that cancelling the scope still stops this job, while
            // any other exception only sets homeError.
            try {
                catalogRepository.getMovieCategories(force)
                    // Keeps at most 24 unrestricted movies, and an empty result keeps the previous
                    // movies row.
                    catalogRepository.getMovies(forceRefresh = force).filterNot { AdultContentGuard.isRestricted(PlaybackRequest(it.id, ContentType.MOVIE, it.name, null, null)) }.take(24)
                        .map { movie -> HomePoster(movie.id, movie.name, movie.posterUrl, "movie", movie.backdropUrl, movie.plot.orEmpty()) }
                        .let { base -> _uiState.update { it.copy(movies = base.ifEmpty { it.movies }) } }
                // Here take(20) runs before the filter, so fewer than 20 highlights may remain.
                val adds = catalogRepository.getMovies(categoryId = "new_additions").take(20).filterNot { AdultContentGuard.isRestricted(PlaybackRequest(it.id, ContentType.MOVIE, it.name, null, null)) }
                val completeAdds = linkedMapOf<String, HomePoster>()
                // Highlights are cleared first, so the row fills up chunk by chunk from empty.
                _uiState.update { it.copy(highlights = emptyList()) }
                // Resolve two titles at a time and publish the complete ones in their original order.
                adds.chunked(2).forEach { chunk ->
                    coroutineScope { chunk.map { async { resolvePoster(it, catalogRepository) } }.awaitAll() }.filterNotNull().filter { it.isCompleteHighlight() }.forEach { completeAdds[it.id] = it }
                    // Walking adds keeps the source order: with adds A, B, C, D, where only D and
                    // A are complete, the row is A, D.
                    val ordered = adds.mapNotNull { completeAdds[it.id] }
                    _uiState.update { it.copy(highlights = ordered) }
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { _uiState.update { it.copy(homeError = "Não foi possível atualizar todas as sugestões. Seu conteúdo salvo foi preservado.") } }
        },
        launch {
            if (reuse) return@launch
            try {
                catalogRepository.getSeriesCategories(force)
                catalogRepository.getSeries(forceRefresh = force).filterNot { AdultContentGuard.isRestricted(PlaybackRequest(it.id, ContentType.SERIES, it.name, null, null)) }.take(24)
                    .map { item -> HomePoster(item.id, item.name, item.posterUrl, "series", item.backdropUrl, item.plot.orEmpty()) }
                    .let { base -> _uiState.update { it.copy(series = base.ifEmpty { it.series }) } }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { _uiState.update { it.copy(homeError = "Não foi possível atualizar todas as sugestões. Seu conteúdo salvo foi preservado.") } }
        },
        launch {
            try {
                // Runs even when reuse is true.
                loadChannelsJob()
            } catch (e: CancellationException) { throw e } catch (_: Exception) { _uiState.update { it.copy(homeError = "Não foi possível atualizar todas as sugestões. Seu conteúdo salvo foi preservado.") } }
        }
    ).joinAll()
    // Reads homeError only after joinAll, so a failure in any job blocks the timestamp.
    if (!reuse && _uiState.value.homeError.isBlank()) suggestionsUpdatedAt = System.currentTimeMillis()
}
