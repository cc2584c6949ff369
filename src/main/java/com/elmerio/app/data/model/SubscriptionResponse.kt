/*
 * Holds a subscription record decoded from JSON, with snake_case keys mapped to Kotlin properties
 * by SerialName.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and active have no defaults, so decoding fails when either key is absent; missing
 * optional fields become null.
 */
@Serializable
data class SubscriptionResponse(
    val id: String,
    val email: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    val siret: String? = null,
    val phone: String? = null,
    val active: Boolean,
    @SerialName("stripe_customer_id") val stripeCustomerId: String? = null,
    val subscription: SubscriptionData? = null
)
