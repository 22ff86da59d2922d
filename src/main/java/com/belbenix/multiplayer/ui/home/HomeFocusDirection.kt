/*
 * Lists the four directions in which home focus can move.
 */
package com.belbenix.multiplayer.ui.home

enum class HomeFocusDirection {
    Up,
    Down,
    Left,
    Right
}
