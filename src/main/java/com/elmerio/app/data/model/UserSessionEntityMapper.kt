/*
 * Converts between the serializable session entity and the domain UserSession, copying all four
 * fields unchanged in each direction.
 */
package com.elmerio.app.data.model

import com.elmerio.app.domain.model.UserSession

fun UserSessionEntity.toDomain() = UserSession(
    userId = userId,
    displayName = displayName,
    email = email,
    photoUrl = photoUrl
)

fun UserSession.toEntity() = UserSessionEntity(
    userId = userId,
    displayName = displayName,
    email = email,
    photoUrl = photoUrl
)
