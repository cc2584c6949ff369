/*
 * Contract for today's note per user: a continuous stream keyed by email, and a one-shot load that
 * can bypass caching through forceRefresh.
 */
package com.elmerio.app.domain.repository

import kotlinx.coroutines.flow.Flow

interface DailyNoteRepository {
    fun observeTodayNote(userEmail: String): Flow<DailyNoteSnapshot>
    suspend fun loadTodayNote(
        accessToken: String?,
        userEmail: String?,
        forceRefresh: Boolean = false
    ): Result<DailyNoteSnapshot>
}
