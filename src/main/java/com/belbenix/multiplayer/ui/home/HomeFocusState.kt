/*
 * Tracks which home screen element has focus, and returns a new immutable state for each direction
 * press. move first reconciles the selected card against the current card keys. Up and Down then
 * step through Header, Cards, Game and Footer in that order, staying put at either end. Left and
 * Right cycle within the current area: header and footer indices wrap modulo fixed counts, cards
 * wrap over the list, and Game ignores horizontal moves.
 */
package com.belbenix.multiplayer.ui.home

data class HomeFocusState(
    val selectedCard: String = "live",
    val area: HomeFocusArea = HomeFocusArea.Cards,
    val headerAction: Int = 0,
    val footerAction: Int = 0
) {
    /**
     * Falls back to the first card when the selected key is gone; an empty list keeps the state,
     * so selectedCard may then name no card.
     */
    fun reconcile(cards: List<String>): HomeFocusState =
        if (selectedCard in cards || cards.isEmpty()) this
        else copy(selectedCard = cards.first())

    fun move(direction: HomeFocusDirection, cards: List<String>): HomeFocusState {
        val safeState = reconcile(cards)
        return when (direction) {
            HomeFocusDirection.Up -> safeState.copy(
                area = when (safeState.area) {
                    HomeFocusArea.Header -> HomeFocusArea.Header
                    HomeFocusArea.Cards -> HomeFocusArea.Header
                    HomeFocusArea.Game -> HomeFocusArea.Cards
                    HomeFocusArea.Footer -> HomeFocusArea.Game
                }
            )

            HomeFocusDirection.Down -> safeState.copy(
                area = when (safeState.area) {
                    HomeFocusArea.Header -> HomeFocusArea.Cards
                    HomeFocusArea.Cards -> HomeFocusArea.Game
                    HomeFocusArea.Game -> HomeFocusArea.Footer
                    HomeFocusArea.Footer -> HomeFocusArea.Footer
                }
            )

            HomeFocusDirection.Left -> safeState.horizontal(-1, cards)
            HomeFocusDirection.Right -> safeState.horizontal(1, cards)
        }
    }

    private fun HomeFocusState.horizontal(delta: Int, cards: List<String>): HomeFocusState =
        when (area) {
            HomeFocusArea.Header ->
                copy(headerAction = Math.floorMod(headerAction + delta, HEADER_ACTION_COUNT))

            HomeFocusArea.Cards -> {
                if (cards.isEmpty()) this
                else {
                    val currentIndex = cards.indexOf(selectedCard)
                    // floorMod wraps in both directions: with 3 cards, index 0 moving left gives
                    // floorMod(-1, 3) = 2, and index 2 moving right gives 0.
                    val nextIndex = Math.floorMod(currentIndex + delta, cards.size)
                    copy(selectedCard = cards[nextIndex])
                }
            }

            HomeFocusArea.Game -> this
            HomeFocusArea.Footer ->
                copy(footerAction = Math.floorMod(footerAction + delta, FOOTER_ACTION_COUNT))
        }

    companion object {
        const val HEADER_ACTION_COUNT: Int = 4
        const val FOOTER_ACTION_COUNT: Int = 3
    }
}
