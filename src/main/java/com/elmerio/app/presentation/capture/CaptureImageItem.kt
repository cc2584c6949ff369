/*
 * Holds one captured image's record as immutable data: its file and scan fields, optional tracking
 * and receiver details, and flags for submission, cloud sync and processing.
 */
package com.elmerio.app.presentation.capture

data class CaptureImageItem(
    val id: Long,
    val capturedOrder: Long,
    val dayCode: String,
    val imagePath: String,
    val scanDate: String,
    val trackingNumber: String? = null,
    val phoneNumber: String? = null,
    val receiverName: String? = null,
    val isSubmitted: Boolean = false,
    val serverPackageId: Long? = null,
    val isCloudSynced: Boolean = false,
    val supportingPhotoCount: Int = 0,
    val supportingPhotoPath: String? = null,
    val isProcessing: Boolean = false,
    val isProcessed: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Computed from errorMessage on each read rather than stored, so it stays out of equals,
     * hashCode and copy.
     */
    val hasError: Boolean
        get() = errorMessage != null
}
