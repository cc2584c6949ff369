/*
 * Holds one package record decoded from JSON, mapping the snake_case keys onto Kotlin properties.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a payload that lacks any of these keys still decodes.
 */
@Serializable
data class PackageDto(
    val id: Long? = null,
    @SerialName("tracking_number") val trackingNumber: String? = null,
    @SerialName("customer_name") val customerName: String? = null,
    val name: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("received_date") val receivedDate: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
