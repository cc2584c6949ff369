/*
 * Contract for authentication: a session stream that may emit null, sign-in with a Google ID token
 * that reports its outcome as a Result, and sign-out.
 */
package com.elmerio.app.domain.repository

import com.elmerio.app.domain.model.UserSession
import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    fun observeSession(): Flow<UserSession?>
    suspend fun signInWithGoogleIdToken(idToken: String): Result<Unit>
    suspend fun signOut()
}
