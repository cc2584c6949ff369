/*
 * Reports one content type, "item", for every index, after items[index] throws for any index
 * outside the list.
 */
package com.elmerio.app.presentation.home

import com.elmerio.app.domain.model.ParcelScanRecord

class HomeItemContentType(
    private val items: List<ParcelScanRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "item"
    }
}
