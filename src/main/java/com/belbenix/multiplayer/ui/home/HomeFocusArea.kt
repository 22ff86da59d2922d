/*
 * Lists the four home screen focus regions, ordered top to bottom.
 */
package com.belbenix.multiplayer.ui.home

enum class HomeFocusArea {
    Header,
    Cards,
    Game,
    Footer
}
