/*
 * Groups one focus requester each for a profile's select, rename and delete controls.
 */
package com.belbenix.multiplayer.ui.account

import androidx.compose.ui.focus.FocusRequester

internal class ProfileFocusTargets {
    val select = FocusRequester()
    val rename = FocusRequester()
    val delete = FocusRequester()
}
