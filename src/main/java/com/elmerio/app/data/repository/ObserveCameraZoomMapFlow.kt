/*
 * Maps each preferences snapshot to the stored camera zoom. It emits 0.1 when no zoom has been
 * written, so it never emits null.
 */
package com.elmerio.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCameraZoomMapFlow(
    private val upstream: Flow<Preferences>,
    private val repo: ParcelArchiveRepositoryImpl,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { prefs ->
            collector.emit(prefs[repo.ZOOM_KEY] ?: 0.1f)
        }
    }
}
