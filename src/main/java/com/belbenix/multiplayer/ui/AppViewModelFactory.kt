/*
 * Builds screen view models from the shared dependencies held in AppContainer, so screens get
 * repositories and player objects without constructing them. The framework calls create with a
 * requested class, and a when chain matches it and passes the fitting container members to that
 * view model's constructor. View models that need an id at construction have no branch in create
 * and are built through the two extra methods instead.
 */
package com.belbenix.multiplayer.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.account.AccountViewModel
import com.belbenix.multiplayer.ui.favorites.FavoritesViewModel
import com.belbenix.multiplayer.ui.football.FootballViewModel
import com.belbenix.multiplayer.ui.home.HomeViewModel
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.loading.LoadingViewModel
import com.belbenix.multiplayer.ui.login.LoginViewModel
import com.belbenix.multiplayer.ui.movies.MovieDetailsViewModel
import com.belbenix.multiplayer.ui.movies.MoviesViewModel
import com.belbenix.multiplayer.ui.series.SeriesDetailsViewModel
import com.belbenix.multiplayer.ui.series.SeriesViewModel
import com.belbenix.multiplayer.ui.settings.SettingsViewModel

class AppViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    /**
     * The casts are unchecked, but each branch only runs when isAssignableFrom shows the built
     * instance is a T, so the returned object fits the requested type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when {
            // Branches are tried top to bottom and the first whose view model type is assignable
            // to modelClass wins, so a request for a shared supertype such as ViewModel itself
            // yields a LoginViewModel.
            modelClass.isAssignableFrom(LoginViewModel::class.java) ->
                LoginViewModel(container.authRepository, container.panelRepository) as T
            modelClass.isAssignableFrom(LoadingViewModel::class.java) ->
                LoadingViewModel(container.catalogRepository, container.panelRepository) as T
            modelClass.isAssignableFrom(HomeViewModel::class.java) ->
                HomeViewModel(
                    authRepository = container.authRepository,
                    catalogRepository = container.catalogRepository,
                    panelRepository = container.panelRepository,
                    footballRepository = container.footballRepository,
                ) as T
            modelClass.isAssignableFrom(LiveViewModel::class.java) ->
                LiveViewModel(container.catalogRepository, container.authRepository, container.playerManager) as T
            modelClass.isAssignableFrom(MoviesViewModel::class.java) ->
                MoviesViewModel(container.catalogRepository) as T
            modelClass.isAssignableFrom(SeriesViewModel::class.java) ->
                SeriesViewModel(container.catalogRepository) as T
            modelClass.isAssignableFrom(FavoritesViewModel::class.java) ->
                FavoritesViewModel(container.catalogRepository) as T
            modelClass.isAssignableFrom(FootballViewModel::class.java) ->
                FootballViewModel(container.footballRepository, container.catalogRepository, container.authRepository, container.playerManager, container.watchAppointments) as T
            modelClass.isAssignableFrom(AccountViewModel::class.java) ->
                AccountViewModel(container.authRepository) as T
            // Any class not matched above, including the movie and series detail view models,
            // reaches the else branch and gets an IllegalArgumentException naming it.
            modelClass.isAssignableFrom(SettingsViewModel::class.java) ->
                SettingsViewModel(container.playerSettingsStore, container.catalogRepository, container.playerManager) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }

    /**
     * Takes the movie id as a constructor argument, which create's fixed signature cannot pass, so
     * callers supply it directly.
     */
    fun createMovieDetailsViewModel(movieId: String): MovieDetailsViewModel =
        MovieDetailsViewModel(container.catalogRepository, movieId)

    /**
     * Follows the movie variant, keyed by series id instead.
     */
    fun createSeriesDetailsViewModel(seriesId: String): SeriesDetailsViewModel =
        SeriesDetailsViewModel(container.catalogRepository, seriesId)
}
