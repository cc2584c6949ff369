/*
 * Retrofit endpoint posting a package photo and its tracking number as one multipart request.
 */
package com.elmerio.app.data.api

import com.elmerio.app.data.model.UploadImageResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface PackageApiService {
    @Multipart
    @POST("/api/packages/upload-image")
    suspend fun uploadPackageImage(
        @Part("tracking_number") trackingNumber: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<UploadImageResponse>
}
