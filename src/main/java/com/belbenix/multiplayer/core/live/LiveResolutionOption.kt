/*
 * Pairs a channel with its detected quality label.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel

data class LiveResolutionOption(val label: String, val channel: LiveChannel)
