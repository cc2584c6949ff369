/*
 * Carries the package details to be saved, with each property serialized under the snake_case JSON
 * key given by its SerialName.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so callers may fill in any subset; whether unset nulls are sent
 * depends on the encoder's settings.
 */
@Serializable
data class SavePackageData(
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_phone") val customerPhone: String? = null,
    @SerialName("receiver_name") val receiverName: String? = null,
    @SerialName("receiver_number") val receiverNumber: String? = null,
    @SerialName("tracking_number") val trackingNumber: String? = null,
    @SerialName("ocr_text") val ocrText: String? = null,
    @SerialName("note") val note: String? = null,
)
