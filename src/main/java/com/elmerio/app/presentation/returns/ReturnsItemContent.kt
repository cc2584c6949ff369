/*
 * Draws the package row at a list index, marking it selected when its id is in the state's
 * selection set and giving it a callback that toggles that id through the view model.
 */
package com.elmerio.app.presentation.returns

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elmerio.app.domain.model.Package
import com.elmerio.app.presentation.returns.components.ReturnParcelItem

// Renders one package row of the returns list
internal class ReturnsItemContent(
    private val items: List<Package>,
    private val uiState: State<ReturnsUiState>,
    private val viewModel: ReturnsViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        val isSelected = uiState.value.selectedPackageIds.contains(item.id)
        // The remembered lambda reads uiState.value only when tapped, so the deletion check sees
        // the state at tap time.
        val onToggleSelect = remember(uiState, viewModel, item) {
            {
                // Selection is locked while a deletion is in progress
                if (!uiState.value.isDeleting) {
                    viewModel.togglePackageSelection(item.id)
                }
            }
        }
        ReturnParcelItem(
            item,
            isSelected,
            onToggleSelect
        )
    }
}
