/*
 * Daily note reply that decodes the note either nested under data or as top-level fields, all of
 * them optional.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyNoteResponse(
    val success: Boolean? = null,
    val data: DailyNotePayload? = null,
    val notes: String? = null,
    val created_at: String? = null,
    @SerialName("today_packages_count") val todayPackagesCount: Int? = null
)
