/*
 * What a screen shows: loading, content, a refresh that keeps existing data, error text, empty, or
 * offline.
 */
package com.belbenix.multiplayer.core.util

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
    data class Refreshing<T>(val data: T) : UiState<T>
    data object Empty : UiState<Nothing>
    data object Offline : UiState<Nothing>
}
