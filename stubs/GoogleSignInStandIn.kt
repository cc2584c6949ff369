/**
 * Stands in for Google sign-in through Credential Manager (Google Play services' credential
 * provider and its account picker), under Robolectric SDK 35.
 *
 * There, androidx.credentials 1.6.0 takes the framework path: `CredentialManager.create(activity)`
 * is a CredentialManagerImpl, whose CredentialProviderFactory picks CredentialProviderFrameworkImpl
 * on SDK >= 34 because `getSystemService("credential")` answers (Robolectric serves a "credential"
 * binder from API 34); that calls the framework's `android.credentials.CredentialManager
 * .getCredential(context, request, cancellationSignal, executor, callback)`, which without a
 * credential service would never answer. [ShadowCredentialManagerStandIn] shadows that one method
 * and answers from [GoogleSignInStandIn]: a framework Credential of type
 * `GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL` whose data is a real
 * GoogleIdTokenCredential bundle, which androidx turns into the CustomCredential the app's
 * `launchGoogleSignIn` reads. Register the shadow in app/src/test/resources/robolectric.properties:
 * `shadows=com.elmerio.stubs.ShadowCredentialManagerStandIn`.
 *
 * The ID token is JWT-shaped and unsigned; its payload carries email, name and picture for
 * [SupabaseAuthStandIn]. A run without a Kotlin call may choose through system properties:
 * `elmerio.google.account` = "email|Display Name|pictureUrl" (name and picture optional), or
 * `elmerio.google.error` = a failure message.
 */
package com.elmerio.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The Google account the stand-in signs in with. */
data class GoogleAccount(val email: String, val displayName: String? = null, val pictureUrl: String? = null)

object GoogleSignInStandIn {
    @Volatile private var chosen: GoogleAccount? = null
    @Volatile private var failure: String? = null

    /** The account the next sign-ins answer with; setting it ends a [failWith]. */
    var account: GoogleAccount?
        get() = chosen
        set(value) {
            chosen = value
            failure = null
        }

    /** Makes the next sign-ins fail with a GetCredentialException carrying [message]. */
    fun failWith(message: String) {
        failure = message
    }

    fun reset() {
        chosen = null
        failure = null
    }

    internal fun currentFailure(): String? = failure ?: if (chosen == null) System.getProperty("elmerio.google.error") else null

    internal fun currentAccount(): GoogleAccount? = chosen ?: System.getProperty("elmerio.google.account")
        ?.split('|')?.takeIf { it[0].isNotBlank() }
        ?.let { GoogleAccount(it[0].trim(), it.getOrNull(1)?.trim(), it.getOrNull(2)?.trim()) }

    /** The JWT-shaped Google ID token for [account], valid for an hour. */
    internal fun idToken(account: GoogleAccount): String {
        val now = Instant.now().epochSecond
        return SupabaseAuthStandIn.jwtLike(buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("sub", account.email.hashCode().toUInt().toString())
            put("email", account.email)
            put("email_verified", true)
            put("name", account.displayName)
            put("picture", account.pictureUrl)
            put("iat", now)
            put("exp", now + 3600)
        })
    }
}

/** Robolectric shadow of the framework CredentialManager: answers getCredential from [GoogleSignInStandIn]. */
@Implements(value = CredentialManager::class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
open class ShadowCredentialManagerStandIn {
    @Implementation
    protected open fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val failure = GoogleSignInStandIn.currentFailure()
        val account = GoogleSignInStandIn.currentAccount()
        executor.execute {
            when {
                failure != null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_UNKNOWN, failure))
                account == null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"))
                else -> {
                    val google = GoogleIdTokenCredential.Builder()
                        .setId(account.email)
                        .setIdToken(GoogleSignInStandIn.idToken(account))
                        .setDisplayName(account.displayName)
                        .setProfilePictureUri(account.pictureUrl?.let(Uri::parse))
                        .build()
                    callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
                }
            }
        }
    }
}
