package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

/**
 * Single package result from OCR recognition.
 */
@Serializable
data class OcrPackageResponseItem(
    val id: Long? = null,
    val note: String? = null,
    val success: Boolean? = null,
    val error: String? = null,
    val extracted: OcrResult? = null
)
