/*
 * Drives the returns screen by publishing ReturnsUiState through a StateFlow, changing it only
 * with atomic update and copy. loadPackages fetches old packages and remembers the access token,
 * which onRefresh and confirmDelete reuse, so it has to run before either of those can act.
 * Selections toggled by id gate the confirmation dialog, and confirmDelete sends them to the
 * repository and prunes the list on success.
 */
package com.elmerio.app.presentation.returns

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.domain.repository.PackageRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReturnsViewModel @Inject constructor(
    private val packageRepository: PackageRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ReturnsUiState())
    val uiState: StateFlow<ReturnsUiState> = _uiState.asStateFlow()

    /**
     * Token from the latest loadPackages call; while it is null, onRefresh and confirmDelete
     * return without doing anything.
     */
    private var lastToken: String? = null

    fun loadPackages(accessToken: String, isRefresh: Boolean = false) {
        lastToken = accessToken
        viewModelScope.launch {
            // A refresh sets isRefreshing instead of isLoading, so the two kinds of progress can
            // be shown differently; both clear the previous error.
            _uiState.update { if (isRefresh) it.copy(isRefreshing = true, error = null) else it.copy(isLoading = true, error = null) }
            packageRepository.getOldPackages(accessToken)
                .onSuccess { packages ->
                    _uiState.update { it.copy(packages = packages, isLoading = false, isRefreshing = false) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(error = e.message, isLoading = false, isRefreshing = false) }
                }
        }
    }

    fun onRefresh() {
        lastToken?.let { loadPackages(it, isRefresh = true) }
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun togglePackageSelection(packageId: Long) {
        _uiState.update { currentState ->
            val currentIds = currentState.selectedPackageIds
            // Example: with {1, 2}, toggling 2 gives {1} and toggling 3 gives {1, 2, 3}.
            val newIds = if (currentIds.contains(packageId)) currentIds - packageId else currentIds + packageId
            currentState.copy(selectedPackageIds = newIds)
        }
    }

    fun requestDeleteConfirmation() {
        // The dialog opens only when at least one package is selected.
        if (_uiState.value.selectedPackageIds.isNotEmpty()) {
            _uiState.update { it.copy(showConfirmDialog = true) }
        }
    }

    fun dismissConfirmDialog() {
        _uiState.update { it.copy(showConfirmDialog = false) }
    }

    fun confirmDelete() {
        val token = lastToken ?: return
        // The selection is read once before launching, so toggles made during the request do not
        // change which ids are deleted or filtered out.
        val idsToDelete = _uiState.value.selectedPackageIds
        if (idsToDelete.isEmpty()) return

        _uiState.update { it.copy(showConfirmDialog = false) }

        viewModelScope.launch {
            _uiState.update { it.copy(isDeleting = true, error = null) }
            packageRepository.deletePackages(token, idsToDelete.toList())
                .onSuccess {
                    _uiState.update { currentState ->
                        val remainingPackages = currentState.packages.filterNot { idsToDelete.contains(it.id) }
                        currentState.copy(
                            packages = remainingPackages,
                            isDeleting = false,
                            selectedPackageIds = emptySet()
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isDeleting = false, error = e.message) }
                }
        }
    }
}
