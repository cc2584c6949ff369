/*
 * Maps each upstream CaptureUiState to its processingIds set, emitting once per upstream state
 * even when the set has not changed.
 */
package com.elmerio.app.presentation.capture

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ProcessingIdsFlow(private val upstream: Flow<CaptureUiState>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect { state -> collector.emit(state.processingIds) }
    }
}
