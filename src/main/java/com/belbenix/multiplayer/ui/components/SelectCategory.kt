/*
 * Binds one category to a selection callback as a no-argument function that passes the category's
 * id on each call.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.domain.model.Category

internal class SelectCategory(
    private val onCategorySelected: (String) -> Unit,
    private val category: Category
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(category.id)
    }
}
