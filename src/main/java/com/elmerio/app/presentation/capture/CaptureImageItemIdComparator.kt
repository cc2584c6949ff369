/*
 * Orders capture image items by ascending id, compared with compareValues.
 */
package com.elmerio.app.presentation.capture

private class CaptureImageItemIdComparator : Comparator<CaptureImageItem> {
    override fun compare(a: CaptureImageItem, b: CaptureImageItem): Int = compareValues(a.id, b.id)
}
