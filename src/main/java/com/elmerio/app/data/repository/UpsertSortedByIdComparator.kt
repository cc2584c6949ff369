/*
 * Orders parcel records by ascending id; append and every record update use it when rewriting the
 * archive.
 */
package com.elmerio.app.data.repository

import com.elmerio.app.domain.model.ParcelScanRecord

class UpsertSortedByIdComparator : Comparator<ParcelScanRecord> {
    override fun compare(a: ParcelScanRecord, b: ParcelScanRecord): Int =
        compareValues(a.id, b.id)
}
