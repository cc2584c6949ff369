/*
 * Wraps the package fields under a single top-level "data" JSON key.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SavePackageRequest(
    val data: SavePackageData,
)
