/*
 * Describes an item to play; streamExtension and directSource must be passed even when null, while
 * the other optional fields have defaults.
 */
package com.belbenix.multiplayer.domain.model

data class PlaybackRequest(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val streamExtension: String?,
    val directSource: String?,
    val resumePositionMs: Long = 0L,
    val imageUrl: String? = null,
    val parentId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null
)
