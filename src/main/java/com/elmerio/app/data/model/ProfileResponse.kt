/*
 * Serializable wrapper around one optional profile, which is null when the field is missing.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val profile: ProfileData? = null
)
