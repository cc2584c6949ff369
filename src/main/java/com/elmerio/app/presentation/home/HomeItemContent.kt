/*
 * Draws one lazy-list row: takes the record at index from items and shows it through ActivityItem
 * with a remembered click callback.
 */
package com.elmerio.app.presentation.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elmerio.app.domain.model.ParcelScanRecord

class HomeItemContent(
    private val items: List<ParcelScanRecord>,
    private val onScanClick: (List<ParcelScanRecord>, Int) -> Unit,
    private val currentScans: State<List<ParcelScanRecord>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Click handler is kept across recompositions unless its inputs change
        val onClick = remember(onScanClick, currentScans, index) {
            { onScanClick(currentScans.value, index) }
        }
        ActivityItem(record, onClick)
    }
}
