/*
 * Shows the sign-in screen: a prompt, a Google sign-in button, a spinner while the view model is
 * busy, and a dismissible error card. The button runs launchGoogleSignIn in a coroutine tied to
 * this composable. The ID token on success, or the error, goes to the view model, which updates
 * the state this screen collects. The loading flag disables the button, so a second sign-in cannot
 * be started from here while one is running.
 */
package com.elmerio.app.presentation.auth.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    viewModel: LoginViewModel = hiltViewModel()
) {
    // Collection is lifecycle-aware, so it stops while the screen is below the STARTED state and
    // resumes with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also cancels a sign-in
    // coroutine still running.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Connectez-vous pour commencer",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))

        // The picker runs in the screen's scope; its result goes to the view model either way.
        Button(
            onClick = {
                scope.launch {
                    // The view model methods are passed as references, so success and failure each
                    // reach exactly one handler and the screen keeps no sign-in state of its own.
                    launchGoogleSignIn(
                        context,
                        onSuccess = viewModel::signInWithGoogleIdToken,
                        onError = viewModel::reportGoogleSignInError
                    )
                }
            },
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Se connecter avec Google")
        }

        // The spinner shows under the button only while isLoading is true, the same flag that
        // disables the button.
        if (uiState.isLoading) {
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator()
        }

        // The error card appears only when errorMessage is not null; Fermer hands the dismissal to
        // clearError in the view model.
        uiState.errorMessage?.let { message ->
            Spacer(modifier = Modifier.height(24.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives a long message the remaining width to wrap in, so the close
                    // button stays visible at the end of the row.
                    Text(
                        text = message,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = viewModel::clearError) {
                        Text(text = "Fermer")
                    }
                }
            }
        }
    }
}
