/*
 * Holds a signed-in user's identity; the photo URL and access token are optional.
 */
package com.elmerio.app.domain.model

data class UserSession(
    val userId: String,
    val displayName: String,
    val email: String,
    val photoUrl: String?,
    val accessToken: String? = null
)
