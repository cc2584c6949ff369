/*
 * Holds the app-wide state as one immutable value: session, profile, subscription and status
 * flags, all null or false until set.
 */
package com.elmerio.app.presentation.app

import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.model.UserSession

data class AppUiState(
    val session: UserSession? = null,
    val profile: ProfileData? = null,
    val subscription: SubscriptionResponse? = null,
    val isResolved: Boolean = false,
    val isSuspended: Boolean = false,
    val isCheckingProfile: Boolean = false,
    val isPlanExpired: Boolean = false,
    val isNoPlan: Boolean = false,
)
