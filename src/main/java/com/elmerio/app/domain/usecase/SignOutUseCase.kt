/*
 * Passes sign-out straight to the auth repository; it returns nothing and adds no handling.
 */
package com.elmerio.app.domain.usecase

import com.elmerio.app.domain.repository.AuthRepository
import javax.inject.Inject

class SignOutUseCase @Inject constructor(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke() {
        authRepository.signOut()
    }
}
