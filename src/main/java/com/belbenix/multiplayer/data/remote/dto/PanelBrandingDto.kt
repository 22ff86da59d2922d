/*
 * Holds panel branding text decoded from snake_case JSON keys.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as empty strings instead of failing.
 */
@Serializable
data class PanelBrandingDto(
    @SerialName("logo_url")
    val logoUrl: String = "",
    @SerialName("wallpaper_url")
    val wallpaperUrl: String = "",
    @SerialName("app_name")
    val appName: String = "",
)
