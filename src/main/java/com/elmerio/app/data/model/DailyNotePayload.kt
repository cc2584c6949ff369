/*
 * Serializable daily note body; every field is nullable with a null default, so missing JSON keys
 * still decode.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyNotePayload(
    val notes: String? = null,
    val created_at: String? = null,
    @SerialName("today_packages_count") val todayPackagesCount: Int? = null
)
