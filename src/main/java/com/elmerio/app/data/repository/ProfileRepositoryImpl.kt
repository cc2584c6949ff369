/*
 * Fetches the user's profile and subscription from a remote HTTP API using a bearer token. Both
 * methods send a GET with Authorization and Accept headers, read and log the body, reject non-2xx
 * statuses, then decode the JSON. Network errors, bad statuses and malformed JSON all come back as
 * a failed Result rather than being thrown.
 */
package com.elmerio.app.data.repository

import android.util.Log
import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.ProfileResponse
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.repository.ProfileRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class ProfileRepositoryImpl @Inject constructor(
    private val httpClient: HttpClient,
    private val json: Json
) : ProfileRepository {

    override suspend fun getProfile(accessToken: String): Result<ProfileData> {
        return runCatching {
            Log.d("ProfileRepo", "Tentative d'appel API Profile...")
            
            val response = httpClient.get("https://api.parcel-service.example/api/profile/me") {
                header("Authorization", "Bearer $accessToken")
                header("Accept", "application/json")
            }
            
            // The body is read before the status check, so error responses are logged too.
            val body = response.bodyAsText()
            // Only the first 100 characters of the body are logged.
            Log.d("ProfileRepo", "Réponse brute (status ${response.status.value}): ${body.take(100)}...")

            // Any status outside 200..299, such as 401, becomes a failure carrying that code.
            if (response.status.value !in 200..299) {
                throw Exception("Erreur API ${response.status.value}")
            }

            // A 2xx response whose profile field is null still fails.
            json.decodeFromString<ProfileResponse>(body).profile 
                ?: throw Exception("Profil vide dans la réponse")
        }
    }

    override suspend fun getSubscription(accessToken: String): Result<SubscriptionResponse> {
        return runCatching {
            Log.d("ProfileRepo", "Tentative d'appel API Subscription...")
            val response = httpClient.get("https://api.parcel-service.example/api/subscription/me") {
                header("Authorization", "Bearer $accessToken")
                header("Accept", "application/json")
            }
            val body = response.bodyAsText()
            // Unlike the profile call, this logs the full body.
            Log.d("ProfileRepo", "Réponse Subscription brute (status ${response.status.value}): $body")

            if (response.status.value !in 200..299) {
                throw Exception("Erreur API Subscription ${response.status.value}")
            }

            // The whole decoded response is returned, with no null check on its fields.
            json.decodeFromString<SubscriptionResponse>(body)
        }
    }
}
