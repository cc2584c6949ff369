package com.elmerio.app.presentation.capture

/**
 * Re-emits errorMap for every upstream state, repeats included.
 */
private class ErrorMapFlow(private val upstream: kotlinx.coroutines.flow.Flow<CaptureUiState>) : kotlinx.coroutines.flow.Flow<Map<Long, String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, String>>) {
        upstream.collect { state -> collector.emit(state.errorMap) }
    }
}
