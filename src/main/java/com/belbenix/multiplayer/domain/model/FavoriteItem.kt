/*
 * Records one favorited item by id, ContentType, title and addedAt.
 */
package com.belbenix.multiplayer.domain.model

data class FavoriteItem(
	val contentId: String,
	val contentType: ContentType,
	val title: String,
	val imageUrl: String?,
	val addedAt: Long
)
