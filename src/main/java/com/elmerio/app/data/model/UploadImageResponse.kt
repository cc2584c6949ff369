/*
 * Decoded image-upload reply; every field has a default, so keys missing from the payload decode
 * without failing.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadImageResponse(
    val success: Boolean = false,
    val imageUrl: String? = null,
    val `package`: PackageDto? = null,
    val error: String? = null,
    val details: String? = null,
    val code: String? = null
)
