/*
 * Renders one row of a lazy capture list as a CaptureHistoryRow. Each row action is passed as a
 * nullable callback, and it is null when the action doesn't apply to that item or mode.
 */
package com.elmerio.app.presentation.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CaptureImagesItemContent(
    private val items: List<CaptureImageItem>,
    private val isSubmitting: Boolean,
    private val onDeletePending: (Long) -> Unit,
    private val mode: CaptureSheetMode,
    private val onAddPhoto: (CaptureImageItem) -> Unit,
    private val onViewPhoto: (CaptureImageItem) -> Unit,
    private val onCloudUpload: (CaptureImageItem) -> Unit,
    private val onItemClick: (List<CaptureImageItem>, Int) -> Unit,
    private val itemList: List<CaptureImageItem>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Submitted items get no delete action. Add photo is offered in every mode except Pending.
        // View and cloud upload both need a supporting photo path. A click reports itemList, not
        // items, with this row's index.
        CaptureHistoryRow(
            item = item,
            isSubmitted = item.isSubmitted,
            isSubmitting = isSubmitting,
            onDelete = if (item.isSubmitted) null else { { image: CaptureImageItem -> onDeletePending(image.id) } },
            onAddPhoto = if (mode != CaptureSheetMode.Pending) onAddPhoto else null,
            onViewPhoto = if (item.supportingPhotoPath != null) onViewPhoto else null,
            onCloudUpload = if (item.supportingPhotoPath != null) onCloudUpload else null,
            onClick = { onItemClick(itemList, index) }
        )
    }
}
