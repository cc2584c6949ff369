/*
 * Login screen state: whether a sign-in is running, and which error to show, if any.
 */
package com.elmerio.app.presentation.auth.login

data class LoginUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
