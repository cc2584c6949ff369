/*
 * Wraps a list of Long ids in a kotlinx-serializable payload for delete requests.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeletePackagesRequest(
    val ids: List<Long>,
)
