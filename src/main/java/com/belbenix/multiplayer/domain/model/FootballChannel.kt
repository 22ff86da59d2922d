/*
 * Pairs a channel name with an image URL that may be null.
 */
package com.belbenix.multiplayer.domain.model

data class FootballChannel(
	val name: String,
	val imageUrl: String?
)
