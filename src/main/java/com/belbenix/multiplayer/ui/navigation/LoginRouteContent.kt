/*
 * Shows the login form and decides where a successful login leads. Whether the user came from the
 * account screen is read from the previous back stack entry's route. That one flag clears the
 * form, decides whether a back action is offered, and picks which entries are dropped on the way
 * to loading.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.login.LoginScreen
import com.belbenix.multiplayer.ui.login.LoginViewModel

internal class LoginRouteContent(
    private val navController: NavHostController,
    private val factory: AppViewModelFactory,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Matched as a substring of the route string. With no previous entry the safe-call chain
        // gives null, and null == true makes the flag false.
        val fromAccount = navController.previousBackStackEntry?.destination?.route?.contains(
            "AccountRoute"
        ) == true

        val loginViewModel: LoginViewModel = viewModel(factory = factory)
        LaunchedEffect(fromAccount) {
            // Coming from the account screen: start with an empty form
            if (fromAccount) {
                loginViewModel.onUsernameChanged("")
                loginViewModel.onPasswordChanged("")
            }
        }
        LoginScreen(
            viewModel = loginViewModel,
            onLoginSuccess = {
                navigateAfterLogin(navController, fromAccount)
            },
            onBack = if (fromAccount) {
                { navController.popBackStack() }
            } else {
                null
            },
        )
    }

    /**
     * From the account screen, everything up to and including Home is popped before loading is
     * pushed. Otherwise only the login entry and anything above it go, so back cannot return to
     * the form.
     */
    private fun navigateAfterLogin(navController: NavHostController, fromAccount: Boolean) {
        navController.navigate(LoadingRoute) {
            if (fromAccount) {
                popUpTo(HomeRoute) { inclusive = true }
            } else {
                popUpTo(LoginRoute) { inclusive = true }
            }
        }
    }
}
