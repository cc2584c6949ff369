/*
 * Runs Google sign-in through the Credential Manager and passes the outcome to callbacks instead
 * of returning it. launchGoogleSignIn first finds a hosting Activity, then builds a request with a
 * single Sign in with Google option and waits for the user's credential. A Google ID token goes to
 * onSuccess. Every failure path ends in onError with a French message, except cancellation, which
 * reports nothing.
 */
package com.elmerio.app.presentation.auth.login

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * Suspends until the account picker finishes, so it must be called from a coroutine; neither
 * callback fires when the user dismisses the picker.
 */
suspend fun launchGoogleSignIn(
    context: Context,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        // The picker needs an Activity, so a wrapped context is unwrapped first; a context with no
        // Activity in its chain stops here with an error.
        val activity = context.findActivity() ?: run {
            onError("Impossible d'ouvrir Google Sign-In hors d'une Activity.")
            return
        }

        if (GOOGLE_WEB_CLIENT_ID.isBlank()) {
            onError("GOOGLE_WEB_CLIENT_ID manquant dans local.properties.")
            return
        }

        val googleIdOption = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID).build()

        val getCredentialRequest = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

        val result = CredentialManager.create(activity).getCredential(activity, getCredentialRequest)

        val credential = result.credential
        // Only a custom credential of the Google ID token type is accepted; any other credential
        // kind is reported as unexpected.
        if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            onSuccess(idToken)
        } else {
            onError("Credential Google inattendu.")
        }
    } catch (_: GetCredentialCancellationException) {
        // User dismissed the account picker.
    } catch (e: GetCredentialException) {
        onError("Google Sign-In a échoué: ${e.errorMessage ?: e.javaClass.simpleName}")
    } catch (_: GoogleIdTokenParsingException) {
        onError("Impossible de lire le jeton Google.")
    } catch (e: Exception) {
        onError(e.message ?: "Impossible de se connecter avec Google.")
    }
}

/**
 * Follows baseContext recursively until it reaches an Activity, returning null when the chain ends
 * at a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
