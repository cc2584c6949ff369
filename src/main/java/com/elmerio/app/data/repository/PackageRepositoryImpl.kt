/*
 * Implements the package repository against a remote parcels API. Listing old packages and
 * deleting packages use the injected Ktor HttpClient with a bearer token, while image upload goes
 * through the injected PackageApiService as a multipart request. Each method wraps its work in
 * runCatching, so any thrown exception, including those raised here for bad statuses, reaches the
 * caller as a failed Result. Error messages prefer the server's details, then its error text, then
 * a fixed fallback that includes the status code. The shared Json instance decodes both success
 * and error payloads.
 */
package com.elmerio.app.data.repository

import com.elmerio.app.data.api.PackageApiService
import com.elmerio.app.data.model.DeletePackagesRequest
import com.elmerio.app.data.model.PackageResponse
import com.elmerio.app.data.model.UploadImageResponse
import com.elmerio.app.data.model.toDomain
import com.elmerio.app.domain.model.Package
import com.elmerio.app.domain.repository.PackageRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class PackageRepositoryImpl @Inject constructor(
    private val httpClient: HttpClient,
    private val json: Json,
    private val packageApiService: PackageApiService
) : PackageRepository {

    /**
     * Success requires exactly status 200, so another 2xx such as 204 still becomes a failed
     * Result.
     */
    override suspend fun getOldPackages(accessToken: String): Result<List<Package>> = runCatching {
        val response =
                httpClient.get("https://parcels.example/api/packages/old") {
                    header("Authorization", "Bearer $accessToken")
                    header("Accept", "application/json")
                }

        // The text is read once, before the status check, so it can be scanned for the
        // unauthorized marker and then decoded.
        val responseText = response.bodyAsText()

        if (response.status.value != 200) {
            throw Exception("Erreur API (${response.status.value})")
        }

        // Validation that we don't have an error object about unauthorized
        if (responseText.contains("\"error\"") && responseText.contains("\"Unauthorized\"")) {
            throw Exception("Session expirée ou non autorisée")
        }

        // A missing or null packages field yields an empty list rather than a failure, while
        // malformed JSON throws and becomes a failed Result.
        json.decodeFromString<PackageResponse>(responseText).packages?.map { it.toDomain() }
                ?: emptyList()
    }

    override suspend fun deletePackages(accessToken: String, ids: List<Long>): Result<Unit> =
            runCatching {
                val response =
                        httpClient.post("https://parcels.example/api/packages/delete") {
                            header("Authorization", "Bearer $accessToken")
                            contentType(ContentType.Application.Json)
                            setBody(DeletePackagesRequest(ids))
                        }

                // Any 2xx counts as success, and the body is read only on failure so it can be
                // appended to the error message.
                if (response.status.value !in 200..299) {
                    val responseText = response.bodyAsText()
                    throw Exception(
                            "Erreur lors de la suppression (${response.status.value}): $responseText"
                    )
                }
            }

    override suspend fun uploadPackageImage(trackingNumber: String, imageFile: File): Result<String> = runCatching {
        val trackingNumberBody = trackingNumber.toRequestBody("text/plain".toMediaTypeOrNull())
        // The part is always labelled image/jpeg and named "file", whatever the file actually
        // contains, and it carries the file's own name as its filename.
        val imageRequestBody = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val imagePart = MultipartBody.Part.createFormData("file", imageFile.name, imageRequestBody)

        val response = packageApiService.uploadPackageImage(
            trackingNumber = trackingNumberBody,
            file = imagePart
        )

        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx response still fails unless the body reports success and carries a URL. For
            // example, success=true with imageUrl=null throws.
            if (body?.success == true && body.imageUrl != null) {
                body.imageUrl
            } else {
                throw Exception(body?.details ?: body?.error ?: "Erreur lors de l'upload de l'image")
            }
        } else {
            val errorBody = response.errorBody()?.string()
            // A missing or undecodable error body is swallowed here, so the message falls back to
            // the HTTP code, for example "Erreur API (500)".
            val errorResponse = runCatching {
                errorBody?.let { json.decodeFromString<UploadImageResponse>(it) }
            }.getOrNull()
            throw Exception(errorResponse?.details ?: errorResponse?.error ?: "Erreur API (${response.code()})")
        }
    }
}
