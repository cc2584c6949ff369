/*
 * Describes one parcel scan as an immutable serializable record; the image and scan-day fields are
 * required, while the extracted details, the submission and sync state and the extra image paths
 * have defaults.
 */
package com.elmerio.app.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, image_path, day_letter, day_index and scan_date; any other missing key
 * takes its declared default.
 */
@Serializable
data class ParcelScanRecord(
    val id: Long,
    @SerialName("image_path") val imagePath: String,
    @SerialName("day_letter") val dayLetter: String,
    @SerialName("day_index") val dayIndex: Int,
    @SerialName("scan_date") val scanDate: String,
    @SerialName("tracking_number") val trackingNumber: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    @SerialName("receiver_name") val receiverName: String? = null,
    @SerialName("is_submitted") val isSubmitted: Boolean = false,
    @SerialName("server_package_id") val serverPackageId: Long? = null,
    @SerialName("is_cloud_synced") val isCloudSynced: Boolean = false,
    // List of supporting image paths
    @SerialName("supporting_image_paths") val supportingImagePaths: List<String> = emptyList()
)
