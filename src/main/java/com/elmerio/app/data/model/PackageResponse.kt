/*
 * Serializable payload with a package count and package list; if either field is missing, it
 * defaults to zero or an empty list.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PackageResponse(
    val count: Int? = 0,
    val packages: List<PackageDto>? = emptyList()
)
