package com.elmerio.app.data.repository

import com.elmerio.app.domain.model.UserSession
import com.elmerio.app.domain.repository.AuthRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class SupabaseAuthRepository @Inject constructor(
    private val supabaseClient: SupabaseClient,
) : AuthRepository {

    /**
     * Emits null for every status other than Authenticated, and also when an authenticated session
     * has no user.
     */
    override fun observeSession(): Flow<UserSession?> =
        supabaseClient.auth.sessionStatus.map { state ->
            when (state) {
                is SessionStatus.Authenticated -> state.session.user?.toDomain(state.session.accessToken)
                else -> null
            }
        }

    /**
     * runCatching turns any exception thrown during sign-in into a failed Result instead of
     * throwing it.
     */
    override suspend fun signInWithGoogleIdToken(idToken: String): Result<Unit> = runCatching {
        supabaseClient.auth.signInWith(IDToken) {
            this.idToken = idToken
            provider = Google
            nonce = null
        }
    }

    override suspend fun signOut() {
        supabaseClient.auth.signOut(SignOutScope.LOCAL)
    }

    fun UserInfo.toDomain(accessToken: String? = null): UserSession {
        // Display name falls back from metadata to the capitalized e-mail local part
        val name = userMetadata?.get("full_name")?.jsonPrimitive?.contentOrNull
            ?: userMetadata?.get("name")?.jsonPrimitive?.contentOrNull
            ?: email?.substringBefore("@")?.replaceFirstChar { it.uppercaseChar() }
            ?: "Coliscan"
        // A null email becomes an empty string. The photo URL prefers avatar_url, then picture,
        // and is otherwise null.
        return UserSession(
            userId = id,
            displayName = name,
            email = email.orEmpty(),
            photoUrl = userMetadata?.get("avatar_url")?.jsonPrimitive?.contentOrNull
                ?: userMetadata?.get("picture")?.jsonPrimitive?.contentOrNull,
            accessToken = accessToken,
        )
    }
}
