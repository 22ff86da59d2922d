/*
 * Fills a FlowRow with two action surfaces for one series: a favorite toggle and a report-issue
 * entry. Favorite clicks go to the view model. Report clicks build a ContentReportContext for this
 * series and pass it to panelActions. Both surfaces use the same container color.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.components.ContentReportContext
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.theme.BrandWhite

internal class ActionsFlowRowContent(
    private val viewModel: SeriesDetailsViewModel,
    private val series: SeriesItem,
    private val favoriteFocus: FocusRequester,
    private val panelActions: PanelActions,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Only this surface gets favoriteFocus, so a caller can move focus to the favorite button
        // by requesting that focus.
        FocusableSurface(
            onClick = { viewModel.toggleFavorite(series) },
            containerColor = Color(0xFF344C68),
            focusRequester = favoriteFocus,
        ) {
            Text(
                text = if (series.isFavorite) {
                    stringResource(R.string.action_remove_favorite)
                } else {
                    stringResource(R.string.action_add_favorite)
                },
                color = BrandWhite,
            )
        }
        FocusableSurface(
            onClick = {
                panelActions.report(
                    ContentReportContext(
                        id = series.id,
                        type = "series",
                        title = series.name,
                    ),
                )
            },
            containerColor = Color(0xFF344C68),
        ) { ReportIssueRow() }
    }
}

/** Label of the report entry. */
@Composable
private fun ReportIssueRow() {
    Text(text = "⚠ Relatar problema", color = BrandWhite)
}
