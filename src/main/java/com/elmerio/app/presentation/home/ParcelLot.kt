/*
 * Bundles scan records with an id, start time, seconds-based timings and an efficiency flag
 * defaulting to false.
 */
package com.elmerio.app.presentation.home

import com.elmerio.app.domain.model.ParcelScanRecord

data class ParcelLot(
    val id: Int,
    val startTime: String,
    val durationSeconds: Long,
    val scans: List<ParcelScanRecord>,
    val avgSpeedSeconds: Long,
    val isEfficient: Boolean = false
)
