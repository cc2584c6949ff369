/*
 * Wraps a list of OcrPackageItem entries into one kotlinx-serializable batch payload.
 */
package com.elmerio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OcrBatchRequest(
    val packages: List<OcrPackageItem>,
)
