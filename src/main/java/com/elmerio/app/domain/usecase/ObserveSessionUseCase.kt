/*
 * Hands back the auth repository's session stream unchanged, so callers can call the use case like
 * a function to observe the current session.
 */
package com.elmerio.app.domain.usecase

import com.elmerio.app.domain.model.UserSession
import com.elmerio.app.domain.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class ObserveSessionUseCase @Inject constructor(
    private val authRepository: AuthRepository
) {
    operator fun invoke(): Flow<UserSession?> = authRepository.observeSession()
}
