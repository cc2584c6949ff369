/*
 * Builds a lazy-list item key by passing the index and the record at that index to the supplied
 * key function.
 */
package com.elmerio.app.presentation.home

import com.elmerio.app.domain.model.ParcelScanRecord

class HomeItemKey(
    private val key: (Int, ParcelScanRecord) -> Any,
    private val items: List<ParcelScanRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
