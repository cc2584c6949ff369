package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields read from one label; every field defaults to null.
 */
@Serializable
data class OcrExtractedData(
    @SerialName("server_package_id") val serverPackageId: Long? = null,
    @SerialName("customer_name")     val customerName: List<String>? = null,
    @SerialName("customer_phone")    val customerPhone: String? = null,
    @SerialName("receiver_name")     val receiverName: String? = null,
    @SerialName("receiver_number")   val receiverNumber: String? = null,
    @SerialName("tracking_number")   val trackingNumber: String? = null,
)
