package com.elmerio.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null; a null currentPeriodStart means the plan was never paid.
 */
@Serializable
data class SubscriptionData(
    val id: String? = null,
    val status: String? = null,
    @SerialName("plan_name") val planName: String? = null,
    @SerialName("current_period_start") val currentPeriodStart: String? = null,
    @SerialName("current_period_end") val currentPeriodEnd: String? = null
)
