/*
 * Serializable user session record; only photoUrl may be null or left out when decoding.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSessionEntity(
    val userId: String,
    val displayName: String,
    val email: String,
    val photoUrl: String? = null
)
