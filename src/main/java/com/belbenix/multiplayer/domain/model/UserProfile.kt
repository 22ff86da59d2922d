/*
 * Holds a user's id and username; displayName defaults to the username.
 */
package com.belbenix.multiplayer.domain.model

data class UserProfile(
    val id: String,
    val username: String,
    val isActive: Boolean = false,
    val displayName: String = username,
)
