/*
 * Forwards a Google ID token to the auth repository and returns its Result as is, with no logic of
 * its own.
 */
package com.elmerio.app.domain.usecase

import com.elmerio.app.domain.repository.AuthRepository
import javax.inject.Inject

class SignInWithGoogleUseCase @Inject constructor(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(idToken: String): Result<Unit> {
        return authRepository.signInWithGoogleIdToken(idToken)
    }
}
