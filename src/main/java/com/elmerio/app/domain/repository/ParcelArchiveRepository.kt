/*
 * Contract for a per-user archive of parcel scan records, where most calls are scoped by the
 * user's email. A record is created by append and later changed by its Long id: supporting photos,
 * submitted and cloud-synced flags, and a server package id. processOcrBatch runs over a list of
 * records, reports each result through onProgress with a Long and an OcrResult, and returns the
 * overall outcome as a Result. Camera zoom is saved and observed with no user email.
 */
package com.elmerio.app.domain.repository

import com.elmerio.app.data.model.OcrResult
import com.elmerio.app.domain.model.ParcelScanRecord
import kotlinx.coroutines.flow.Flow

interface ParcelArchiveRepository {
    suspend fun loadAll(userEmail: String): List<ParcelScanRecord>
    fun observeAll(userEmail: String): Flow<List<ParcelScanRecord>>
    /**
     * Returns the new record; if the optional fields are omitted, they default to null, false and
     * zero view size.
     */
    suspend fun append(
        userEmail: String,
        sourceImagePath: String,
        dayLetter: String,
        dayIndex: Int,
        trackingNumber: String? = null,
        phoneNumber: String? = null,
        isSubmitted: Boolean = false,
        viewWidth: Int = 0,
        viewHeight: Int = 0
    ): ParcelScanRecord
    suspend fun addSupportingPhoto(userEmail: String, parcelId: Long, sourceImagePath: String)
    suspend fun remove(userEmail: String, id: Long)
    suspend fun markSubmitted(userEmail: String, ids: Collection<Long>)
    suspend fun markCloudSynced(userEmail: String, id: Long)
    suspend fun updateServerPackageId(userEmail: String, id: Long, serverPackageId: Long)
    suspend fun processOcrBatch(
        userEmail: String,
        accessToken: String?,
        records: List<ParcelScanRecord>,
        onProgress: (Long, OcrResult) -> Unit
    ): Result<Unit>
    suspend fun saveOcrRecord(
        accessToken: String?,
        customerName: String,
        customerPhone: String,
        trackingNumber: String,
        ocrText: String,
        note: String
    ): Result<Unit>
    suspend fun saveCameraZoom(zoom: Float)
    fun observeCameraZoom(): Flow<Float?>
}
