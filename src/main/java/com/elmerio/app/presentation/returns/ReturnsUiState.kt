/*
 * Holds the immutable screen state for the returns list: loaded packages, three progress flags,
 * dialog visibility, last error message, selected ids and search text.
 */
package com.elmerio.app.presentation.returns

import com.elmerio.app.domain.model.Package

data class ReturnsUiState(
    val packages: List<Package> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isDeleting: Boolean = false,
    val showConfirmDialog: Boolean = false,
    val error: String? = null,
    val selectedPackageIds: Set<Long> = emptySet(),
    val searchQuery: String = ""
)
