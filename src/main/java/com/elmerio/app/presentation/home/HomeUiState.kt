/*
 * Holds the home screen's state; the defaults describe a screen still loading, with no note,
 * scans, lots, stats, insight text or error.
 */
package com.elmerio.app.presentation.home

import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.repository.DailyNoteSnapshot

data class HomeUiState(
    val dailyNote: DailyNoteSnapshot? = null,
    val recentScans: List<ParcelScanRecord> = emptyList(),
    val todayLots: List<ParcelLot> = emptyList(),
    val todayStats: TodayStats = TodayStats(),
    val isLoading: Boolean = true,
    val insightMessage: String = "",
    val error: String? = null
)
