package com.elmerio.app.presentation.capture

/**
 * Private at top level, so only code in this file can name these modes.
 */
private enum class CaptureSheetMode {
    Pending,
    Submitted,
    All
}
