/*
 * Declares three plain constants, Body, Header and Dock, with no behavior.
 */
package com.belbenix.multiplayer.ui.components

enum class AppFocusArea {
    Body,
    Header,
    Dock,
}
