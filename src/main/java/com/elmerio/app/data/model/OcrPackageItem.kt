package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

/**
 * One label sent for OCR: the local record id, the JPEG image as Base64, and the note.
 */
@Serializable
data class OcrPackageItem(
    val id: Long,
    val image: String,
    val note: String? = null
)
