package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a partial profile still decodes; active is null when unknown.
 */
@Serializable
data class ProfileData(
    val id: String? = null,
    val email: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    val siret: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val active: Boolean? = null
)
