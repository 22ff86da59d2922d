package com.belbenix.multiplayer.ui.live

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.ui.theme.TextSecondary

object ComposableSingletons {
    object LiveScreenKt {
        /**
         * Held once as singletons, so these icon lambdas are not recreated on each recomposition.
         */
        internal var `lambda-1`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        }

        /**
         * Same search icon as lambda-1 but tinted with TextSecondary; lambda-3 is identical.
         */
        internal var `lambda-2`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = TextSecondary
            )
        }

        internal var `lambda-3`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = TextSecondary
            )
        }
    }
}
