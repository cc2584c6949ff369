package com.elmerio.app.presentation.capture

// All rows share the same (null) content type.
internal class CaptureImagesContentType(
    private val items: List<CaptureImageItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, although its result is discarded.
        items[index]
        return null
    }
}
