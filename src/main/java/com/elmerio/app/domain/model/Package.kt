/*
 * Immutable record for one package, with a generated serializer for kotlinx.serialization formats.
 */
package com.elmerio.app.domain.model

import kotlinx.serialization.Serializable

/**
 * updatedAt defaults to null, so decoding accepts input without that key.
 */
@Serializable
data class Package(
    val id: Long,
    val trackingNumber: String,
    val customerName: String,
    val received: String,
    val status: String,   // เก็บเป็น String ตรงๆ
    val createdAt: String,
    val updatedAt: String? = null
)
