package com.elmerio.app.presentation.capture

/**
 * Internal, so the capture screen and its list content can name these modes.
 */
internal enum class CaptureSheetMode {
    Pending,
    Submitted,
    All
}
