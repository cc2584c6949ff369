/*
 * Exposes the login state as a StateFlow and runs the Google sign-in use case for a token obtained
 * elsewhere. A token goes through signIn, which sets loading, calls the use case in
 * viewModelScope, then folds its Result into either a cleared error or the failure message.
 * reportGoogleSignInError lets the UI push errors raised by the picker itself.
 */
package com.elmerio.app.presentation.auth.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.domain.usecase.SignInWithGoogleUseCase
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel @Inject constructor(
    private val signInWithGoogleUseCase: SignInWithGoogleUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun signInWithGoogleIdToken(idToken: String) {
        signIn(idToken)
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Also resets isLoading, so the screen leaves its loading state whichever path reported the
     * error.
     */
    fun reportGoogleSignInError(message: String) {
        _uiState.update { it.copy(isLoading = false, errorMessage = message) }
    }

    private fun signIn(idToken: String) {
        // Drops a token that arrives while a sign-in is already marked as loading.
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            // On failure the throwable's message is shown, with a generic French text used when
            // the message is null.
            signInWithGoogleUseCase(idToken).fold(
                onSuccess = {
                    _uiState.update { it.copy(isLoading = false, errorMessage = null) }
                },
                onFailure = { throwable ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = throwable.message ?: "Impossible de se connecter.",
                        )
                    }
                },
            )
        }
    }
}
