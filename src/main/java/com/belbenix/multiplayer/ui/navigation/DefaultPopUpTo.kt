/*
 * A reusable popUpTo block that leaves every PopUpToBuilder option at its default value.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.navigation.PopUpToBuilder

object DefaultPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(popup: PopUpToBuilder) {
        // Default popUpTo options.
    }
}
