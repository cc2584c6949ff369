/*
 * Orders parcel records by ascending id; remove uses it when rewriting an account's archive.
 */
package com.elmerio.app.data.repository

import com.elmerio.app.domain.model.ParcelScanRecord

class RemoveSortedByIdComparator : Comparator<ParcelScanRecord> {
    override fun compare(a: ParcelScanRecord, b: ParcelScanRecord): Int =
        compareValues(a.id, b.id)
}
