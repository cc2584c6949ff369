/*
 * Holds one OCR response decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * nullable Kotlin properties.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the JSON omits a key; success
 * falls back to false when its key is absent, but an explicit JSON null yields null.
 */
@Serializable
data class OcrResult(
    @SerialName("server_package_id") val serverPackageId: Long? = null,
    @SerialName("customer_name")     val customerName: List<String>? = null,
    @SerialName("customer_phone")    val customerPhone: String? = null,
    @SerialName("receiver_name")     val receiverName: String? = null,
    @SerialName("receiver_number")   val receiverNumber: String? = null,
    @SerialName("tracking_number")   val trackingNumber: String? = null,
    val success: Boolean? = false,
    val error: String? = null,
)
