/*
 * Maps each upstream CaptureUiState to its errorMap, emitting once per upstream state even when
 * the map has not changed.
 */
package com.elmerio.app.presentation.capture

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ErrorMapFlow(private val upstream: Flow<CaptureUiState>) : Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        upstream.collect { state -> collector.emit(state.errorMap) }
    }
}
