/*
 * Contract for fetching profile data and subscription details; each call needs an access token and
 * returns a Result.
 */
package com.elmerio.app.domain.repository

import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse

interface ProfileRepository {
    suspend fun getProfile(accessToken: String): Result<ProfileData>
    suspend fun getSubscription(accessToken: String): Result<SubscriptionResponse>
}
