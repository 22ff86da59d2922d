/*
 * Bundles a panel's callbacks and state into one value passed to components.
 */
package com.belbenix.multiplayer.ui.components

/**
 * Each lambda defaults to a no-op and overlayOpen to false, so callers supply only what they use.
 */
data class PanelActions(
  val deviceId: String = "",
  val open: (String) -> Unit = {},
  val refresh: () -> Unit = {},
  val setRecordingPlayback: (() -> Unit) -> Unit = {},
  val report: (ContentReportContext) -> Unit = {},
  val authorizeAdult: (() -> Unit) -> Unit = {},
  val requestExit: () -> Unit = {},
  val overlayOpen: Boolean = false,
)
