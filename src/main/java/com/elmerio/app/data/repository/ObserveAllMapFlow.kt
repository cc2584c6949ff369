/*
 * Turns each preferences snapshot into one account's parcel archive. The JSON under that account's
 * key is decoded, and records whose image file is gone are dropped. The rest are emitted with the
 * newest id first. Blank or undecodable text emits an empty list.
 */
package com.elmerio.app.data.repository

import androidx.datastore.preferences.core.Preferences
import com.elmerio.app.domain.model.ParcelScanRecord
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

/** One flow per account for `observeAll` (distinct archive key per [userEmail]). */
class ObserveAllMapFlow(
    private val upstream: Flow<Preferences>,
    private val repo: ParcelArchiveRepositoryImpl,
    private val userEmail: String,
) : Flow<List<ParcelScanRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ParcelScanRecord>>) {
        upstream.collect { prefs ->
            val raw = prefs[repo.getArchiveKey(userEmail)].orEmpty()
            val list = if (raw.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    repo.json.decodeFromString(ListSerializer(ParcelScanRecord.serializer()), raw)
                }.getOrDefault(emptyList())
                    .filter { File(it.imagePath).exists() }
                    .sortedByDescending { it.id }
            }
            // Emits once per upstream snapshot, even when the list has not changed.
            collector.emit(list)
        }
    }
}
