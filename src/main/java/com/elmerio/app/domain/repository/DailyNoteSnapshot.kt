/*
 * Pairs a note's text with the count of today's packages.
 */
package com.elmerio.app.domain.repository

data class DailyNoteSnapshot(
    val note: String,
    val todayPackagesCount: Int
)
