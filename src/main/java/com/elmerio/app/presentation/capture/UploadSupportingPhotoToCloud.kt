/*
 * Uploads one capture item's supporting photo through the package repository and shows its
 * progress and failures in the view model's shared UI state. A missing tracking number or a
 * missing file puts a per-item message in errorMap and stops. On success the archive record is
 * marked synced for the given user.
 */
package com.elmerio.app.presentation.capture

import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.update

/**
 * Uploads the item's supporting photo to the cloud, then marks the local record as cloud-synced.
 */
internal suspend fun uploadSupportingPhotoToCloud(model: CaptureViewModel, item: CaptureImageItem, userEmail: String) {
    val trackingNumber = item.trackingNumber
    if (trackingNumber == null) {
        Log.e(
            "PACKAGE_UPLOAD",
            "CRITICAL: trackingNumber is null for item ${item.id}. Cannot upload.",
        )
        model._uiState.update { it.copy(errorMap = it.errorMap + (item.id to "Tracking manquant")) }
        return
    }
    Log.d("PACKAGE_UPLOAD", "Sending image for trackingNumber=$trackingNumber")
    // A null path returns without a message: nothing goes into errorMap and the item is never
    // marked as syncing.
    val path = item.supportingPhotoPath ?: return
    val file = File(path)
    if (!file.exists()) {
        model._uiState.update { it.copy(errorMap = it.errorMap + (item.id to "Photo introuvable")) }
        return
    }
    // The id is added before the upload and removed at the end, after both outcome handlers have
    // run.
    model._uiState.update { it.copy(cloudSyncingIds = it.cloudSyncingIds + item.id) }
    val outcome = model.packageRepository.uploadPackageImage(trackingNumber, file)
    outcome.onSuccess {
        model.parcelArchiveRepository.markCloudSynced(userEmail, item.id)
    }
    outcome.onFailure { e ->
        Log.e("CaptureViewModel", "Cloud upload failed", e)
        val message: String = e.message ?: "Échec de l'upload cloud"
        model._uiState.update { it.copy(errorMap = it.errorMap + (item.id to message)) }
    }
    model._uiState.update { it.copy(cloudSyncingIds = it.cloudSyncingIds - item.id) }
}
