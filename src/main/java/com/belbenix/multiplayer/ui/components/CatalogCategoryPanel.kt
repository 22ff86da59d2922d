/*
 * Shows a panel of catalog categories with a search field that filters them by name and a button
 * for each category that marks the current selection. The search text is kept in local remembered
 * state. The category list reaches the panel through StateContent, which gets the UiState and
 * onRetry. Taps go to SelectCategory together with onCategorySelected and the tapped category.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category

@Composable
fun CatalogCategoryPanel(
    categoriesState: UiState<List<Category>>,
    selectedCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember only, so the filter text starts empty again when the panel leaves
    // composition.
    var query by remember { mutableStateOf("") }
    // Screens under 500dp tall use the compact layout. For example, a 411dp-tall landscape phone
    // gets 6dp padding, the shorter heading and 34dp buttons.
    val compact = LocalConfiguration.current.screenHeightDp < 500
    Column(
        modifier = modifier.background(Color(0xD910151B)).padding(if (compact) 6.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            if (compact) "Categorias" else "Explorar",
            modifier = Modifier.padding(vertical = if (compact) 6.dp else 12.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleLarge
        )
        AppSearchField(
            query,
            { query = it },
            placeholder = "Categorias",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            compact = compact
        )
        Spacer(Modifier.height(if (compact) 6.dp else 12.dp))
        // In this Column, weight(1f) gives the list all the height left below the heading, the
        // search field and the spacer.
        StateContent(categoriesState, onRetry, modifier = Modifier.weight(1f)) { categories ->
            val filtered = categories.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
            // When no category matches, the message is shown above an empty LazyColumn. A blank
            // query such as spaces matches every category.
            if (filtered.isEmpty()) Text("Nenhuma categoria encontrada", color = Color.LightGray)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Category ids must be unique, because LazyColumn does not accept duplicate keys.
                items(filtered, key = { it.id }) { category ->
                    val selected = selectedCategoryId == category.id || (category.id == "all" && selectedCategoryId.isNullOrBlank())
                    // A category is highlighted when its id equals the selected id. The category
                    // with id "all" is also highlighted when no id is selected or the id is blank.
                    Button(
                        onClick = SelectCategory(onCategorySelected, category),
                        colors = ButtonDefaults.buttonColors(if (selected) Color(0xFF0EA5E9) else Color.White.copy(alpha = 0.06f)),
                        modifier = Modifier.fillMaxWidth().height(if (compact) 34.dp else 52.dp),
                        contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 16.dp, vertical = if (compact) 0.dp else 8.dp)
                    ) {
                        // Inside the button's row, weight(1f) and a single line keep long names
                        // from pushing the button wider.
                        Text(category.name, maxLines = 1, modifier = Modifier.weight(1f), style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
