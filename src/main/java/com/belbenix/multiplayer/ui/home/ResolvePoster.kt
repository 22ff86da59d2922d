package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Turns one movie into a [HomePoster], or null if it should be excluded.
 *
 * A poster built from the list data that already makes a complete highlight
 * is used as is. Otherwise the movie is enriched from the detail endpoint
 * (within 8 seconds), falling back on the list data for a blank name or a
 * missing poster. Restricted movies, timeouts and failures yield null;
 * cancellation is rethrown.
 */
internal suspend fun resolvePoster(movie: Movie, repository: CatalogRepository): HomePoster? {
    return try {
        val optimistic = HomePoster(movie.id, movie.name, movie.posterUrl, "movie", movie.backdropUrl, movie.plot.orEmpty())
        // A poster already complete from the list data skips the detail request, but it still
        // passes the restriction check.
        if (optimistic.isCompleteHighlight()) {
            return if (AdultContentGuard.isRestricted(PlaybackRequest(movie.id, ContentType.MOVIE, movie.name, null, null))) null
            else optimistic
        }
        // The timeout is given in milliseconds, so 8_000 allows 8 seconds per movie.
        val details = withTimeout(8_000) { fetchMovieDetails(repository, movie) }
        // The check uses the fetched name, which may differ from the list name.
        if (AdultContentGuard.isRestricted(PlaybackRequest(details.id, ContentType.MOVIE, details.name, null, null))) null
        else HomePoster(movie.id, details.name.ifBlank { movie.name }, details.posterUrl ?: movie.posterUrl, "movie", details.backdropUrl, details.plot ?: "")
    } catch (timeout: TimeoutCancellationException) {
        // This must come before the CancellationException catch because it is a subclass. Our own
        // timeout drops this movie without cancelling the caller.
        null
    } catch (cancelled: CancellationException) {
        // Real cancellation must propagate so the enclosing scope can stop.
        throw cancelled
    } catch (failure: Exception) {
        null
    }
}
