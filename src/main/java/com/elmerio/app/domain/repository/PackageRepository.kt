/*
 * Contract for old packages, all returning Results: fetch them with a token, delete them by id, or
 * upload an image under a tracking number.
 */
package com.elmerio.app.domain.repository

import com.elmerio.app.domain.model.Package
import java.io.File

interface PackageRepository {
    suspend fun getOldPackages(accessToken: String): Result<List<Package>>
    suspend fun deletePackages(accessToken: String, ids: List<Long>): Result<Unit>
    suspend fun uploadPackageImage(trackingNumber: String, imageFile: File): Result<String>
}
