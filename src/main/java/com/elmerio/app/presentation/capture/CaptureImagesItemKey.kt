/*
 * Turns a key function of index and item into an index-only key lookup.
 */
package com.elmerio.app.presentation.capture

internal class CaptureImagesItemKey(
    private val key: (Int, CaptureImageItem) -> Any,
    private val items: List<CaptureImageItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
