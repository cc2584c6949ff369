package com.elmerio.app.presentation.capture

/**
 * Re-emits cloudSyncingIds for every upstream state, repeats included.
 */
private class CloudSyncingIdsFlow(private val upstream: kotlinx.coroutines.flow.Flow<CaptureUiState>) : kotlinx.coroutines.flow.Flow<Set<Long>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<Long>>) {
        upstream.collect { state -> collector.emit(state.cloudSyncingIds) }
    }
}
