/*
 * Holds the capture screen's state in one immutable value: image lists, per-id progress and error
 * entries, today's note and counts, and camera flags.
 */
package com.elmerio.app.presentation.capture

/**
 * Every field has a default, so CaptureUiState() gives a starting state and copy() can derive
 * updated ones.
 */
data class CaptureUiState(
    val pendingImages: List<CaptureImageItem> = emptyList(),
    val submittedImages: List<CaptureImageItem> = emptyList(),
    val allImagesSorted: List<CaptureImageItem> = emptyList(),
    val isSubmitting: Boolean = false,
    val processingIds: Set<Long> = emptySet(),
    val cloudSyncingIds: Set<Long> = emptySet(),
    val errorMap: Map<Long, String> = emptyMap(),
    val todayNote: String = "A",
    val todayPackagesCount: Int = 0,
    val robustSubmittedCount: Int = 0,
    val isTodayNoteLoading: Boolean = false,
    val isCameraPaused: Boolean = false,
    val currentUserEmail: String? = null,

    val cameraZoom: Float = 0.1f
)
