/*
 * Orders parcel scan records by ascending id, compared with compareValues; it is internal, so
 * other code in the module can use it.
 */
package com.elmerio.app.presentation.capture

import com.elmerio.app.domain.model.ParcelScanRecord

internal class ParcelScanRecordIdComparator : Comparator<ParcelScanRecord> {
    override fun compare(a: ParcelScanRecord, b: ParcelScanRecord): Int = compareValues(a.id, b.id)
}
