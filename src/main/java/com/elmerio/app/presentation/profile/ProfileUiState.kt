/*
 * Snapshot of the loaded profile and subscription, a loading flag, the latest error message and
 * the token last requested.
 */
package com.elmerio.app.presentation.profile

import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse

data class ProfileUiState(
    val profile: ProfileData? = null,
    val subscription: SubscriptionResponse? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val lastToken: String? = null
)
