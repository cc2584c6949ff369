/*
 * Every field defaults, so TodayStats() gives a zeroed summary with no milestones.
 */
package com.elmerio.app.presentation.home

data class TodayStats(
    val count: Int = 0,
    val submittedCount: Int = 0,
    val totalWorkSeconds: Long = 0,
    val averageSecondsPerParcel: Long = 0,
    val lotCount: Int = 0,
    val productivityScore: Int = 0,
    val radar: PerformanceRadar = PerformanceRadar(0.1f, 0.1f, 0.1f, 0.1f, 0.1f),
    val milestones: List<Milestone> = emptyList()
)
