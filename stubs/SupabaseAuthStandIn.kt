/**
 * Stands in for Supabase Auth (GoTrue), mounted by [StubServer] under /auth/v1/, answering what
 * supabase-kt 3.6.0's Auth plugin calls (paths relative to "<supabase url>/auth/v1/"):
 * - POST token?grant_type=id_token {"id_token", "provider", ...}: `signInWith(IDToken)`. The ID
 *   token is JWT-shaped ("header.payload.signature", Base64URL); its JSON payload gives email
 *   (required), name and picture, and an `exp` in the past refuses it. The account is found or
 *   created by e-mail and a new session is answered.
 * - POST token?grant_type=refresh_token {"refresh_token"}: the plugin's session refresh; the old
 *   refresh token is used up.
 * - POST logout?scope=local|global|others with the Bearer access token: `signOut(scope)`; 204.
 * - GET user with the Bearer access token: the user of that session.
 * A session answers the UserSession shape (access_token, refresh_token, expires_in, token_type
 * required; user with id and aud required). Its access token is what [StubServer] then knows as
 * that account, until the session is signed out. Errors answer GoTrue's {code, error_code, msg}.
 */
package com.elmerio.stubs

import com.sun.net.httpserver.HttpExchange
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal class SupabaseAuthStandIn(private val server: StubServer) {
    private class Session(val id: String, val email: String, val provider: String) {
        val accessTokens = mutableSetOf<String>()
        var refreshToken = ""
    }

    private val sessions = mutableListOf<Session>()

    /** The e-mail of the account whose live session issued this "Bearer <token>", or null. */
    fun emailForBearer(authorization: String?): String? {
        val token = authorization?.removePrefix("Bearer ")?.trim() ?: return null
        return synchronized(server.lock) { sessions.firstOrNull { token in it.accessTokens }?.email }
    }

    fun handle(exchange: HttpExchange, path: String) {
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val body = runCatching {
            Json.parseToJsonElement(String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8)) as JsonObject
        }.getOrNull()
        when {
            method == "POST" && path == "token" && query["grant_type"] == "id_token" -> signInWithIdToken(exchange, body)
            method == "POST" && path == "token" && query["grant_type"] == "refresh_token" -> refresh(exchange, body)
            method == "POST" && path == "logout" -> logout(exchange, query["scope"] ?: "global")
            method == "GET" && path == "user" -> user(exchange)
            else -> error(exchange, 404, "not_found", "No route for $method /auth/v1/$path")
        }
    }

    private fun signInWithIdToken(exchange: HttpExchange, body: JsonObject?) {
        val idToken = body?.string("id_token") ?: return error(exchange, 400, "validation_failed", "id_token is required")
        val provider = body.string("provider") ?: return error(exchange, 400, "validation_failed", "provider is required")
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]), StandardCharsets.UTF_8)) as JsonObject
        }.getOrNull() ?: return error(exchange, 400, "bad_oauth_callback", "Bad ID token")
        val email = claims.string("email") ?: return error(exchange, 400, "validation_failed", "ID token carries no email")
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull
        if (exp != null && exp < Instant.now().epochSecond) {
            return error(exchange, 400, "bad_oauth_callback", "ID token has expired")
        }
        val answer = synchronized(server.lock) {
            val account = server.account(email)
            claims.string("name")?.let { if (account.fullName == null) account.fullName = it }
            claims.string("picture")?.let { account.picture = it }
            val session = Session(UUID.randomUUID().toString(), email, provider)
            sessions += session
            issue(session, account)
        }
        server.respond(exchange, 200, answer)
    }

    private fun refresh(exchange: HttpExchange, body: JsonObject?) {
        val refreshToken = body?.string("refresh_token")
        val answer = synchronized(server.lock) {
            val session = sessions.firstOrNull { refreshToken != null && it.refreshToken == refreshToken }
                ?: return error(exchange, 400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            issue(session, server.account(session.email))
        }
        server.respond(exchange, 200, answer)
    }

    private fun logout(exchange: HttpExchange, scope: String) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        synchronized(server.lock) {
            val session = sessions.firstOrNull { token in it.accessTokens }
                ?: return error(exchange, 401, "bad_jwt", "invalid JWT: session not found")
            when (scope) {
                "local" -> sessions.remove(session)
                "others" -> sessions.removeAll { it.email == session.email && it !== session }
                else -> sessions.removeAll { it.email == session.email }
            }
        }
        server.respond(exchange, 204, null)
    }

    private fun user(exchange: HttpExchange) {
        val email = emailForBearer(exchange.requestHeaders.getFirst("Authorization"))
            ?: return error(exchange, 401, "bad_jwt", "invalid JWT: session not found")
        val answer = synchronized(server.lock) {
            val provider = sessions.first { it.email == email }.provider
            userJson(server.account(email), provider)
        }
        server.respond(exchange, 200, answer)
    }

    /** New access and refresh tokens for [session], answered as a UserSession. */
    private fun issue(session: Session, account: StubAccount): JsonObject {
        val now = Instant.now()
        val accessToken = jwtLike(buildJsonObject {
            put("sub", account.id)
            put("email", account.email)
            put("aud", "authenticated")
            put("role", "authenticated")
            put("session_id", session.id)
            put("iat", now.epochSecond)
            put("exp", now.epochSecond + EXPIRES_IN)
        })
        session.accessTokens += accessToken
        session.refreshToken = UUID.randomUUID().toString().replace("-", "")
        return buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", EXPIRES_IN)
            put("expires_at", now.epochSecond + EXPIRES_IN)
            put("refresh_token", session.refreshToken)
            put("user", userJson(account, session.provider))
        }
    }

    private fun userJson(account: StubAccount, provider: String): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        return buildJsonObject {
            put("id", account.id)
            put("aud", "authenticated")
            put("role", "authenticated")
            put("email", account.email)
            put("email_confirmed_at", now)
            put("confirmed_at", now)
            put("last_sign_in_at", now)
            put("phone", "")
            put("app_metadata", buildJsonObject {
                put("provider", provider)
                put("providers", buildJsonArray { add(JsonPrimitive(provider)) })
            })
            put("user_metadata", buildJsonObject {
                put("email", account.email)
                put("email_verified", true)
                put("full_name", account.fullName)
                put("name", account.fullName)
                put("avatar_url", account.picture)
                put("picture", account.picture)
            })
            put("created_at", account.createdAt.toString())
            put("updated_at", now)
            put("is_anonymous", false)
        }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String) =
        server.respond(exchange, status, buildJsonObject {
            put("code", status)
            put("error_code", code)
            put("msg", message)
        })

    private fun JsonObject.string(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    companion object {
        private const val EXPIRES_IN = 3600L

        /** A JWT-shaped token ("header.payload.signature", Base64URL) carrying [payload]; unsigned. */
        fun jwtLike(payload: JsonObject): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            fun part(text: String) = encoder.encodeToString(text.toByteArray(StandardCharsets.UTF_8))
            return part("""{"alg":"HS256","typ":"JWT"}""") + "." + part(payload.toString()) + "." +
                part(UUID.randomUUID().toString())
        }
    }
}
