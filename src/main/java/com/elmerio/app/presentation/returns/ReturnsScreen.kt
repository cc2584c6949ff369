/*
 * Lists a user's returned packages with local search, refresh, and deletion of several packages
 * behind a confirmation dialog. All state comes from ReturnsViewModel's uiState flow, which is
 * collected with lifecycle awareness. Loading starts once an access token is present. Filtering is
 * done here and not in the view model. Rows are built by a remembered ReturnsItemContent that
 * receives the filtered list, the State holder and the view model. Deletion takes three steps: the
 * button calls requestDeleteConfirmation, the showConfirmDialog flag then shows the dialog, and
 * the dialog calls either confirmDelete or dismissConfirmDialog.
 */
package com.elmerio.app.presentation.returns

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elmerio.app.domain.model.Package
import compose.icons.FeatherIcons
import compose.icons.feathericons.RefreshCw
import compose.icons.feathericons.Search

@Composable
fun ReturnsScreen(
    accessToken: String?,
    viewModel: ReturnsViewModel = hiltViewModel()
) {
    // The State itself is handed to the rows, which read selection and isDeleting from it.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    // Reading uiState through this delegate subscribes the whole screen to every state change.
    val uiState by uiStateHolder

    // Keyed on the token, this runs on first composition and again whenever the token changes. A
    // null token starts no load.
    LaunchedEffect(accessToken) {
        accessToken?.let { viewModel.loadPackages(it) }
    }

    // Remembered per view model, so the text field gets the same callback object across
    // recompositions instead of a new one each time.
    val onSearchQueryChange = remember(viewModel) { ReturnsSearchQueryFunction(viewModel) }
    // Matches the tracking number or the customer name, ignoring case; a blank query shows all.
    val displayedPackages: List<Package> = remember(uiState.packages, uiState.searchQuery) {
        // Trimming makes a query of only spaces count as blank. For example, " 6A12 " is searched
        // as "6A12".
        val query = uiState.searchQuery.trim()
        if (query.isEmpty()) {
            uiState.packages
        } else {
            uiState.packages.filter {
                it.trackingNumber.contains(query, ignoreCase = true) ||
                    it.customerName.contains(query, ignoreCase = true)
            }
        }
    }
    // Keyed on the filtered list, so a new search result or a reload gives new row content. The
    // holder and the view model stay the same objects across recompositions.
    val itemContent = remember(displayedPackages, uiStateHolder, viewModel) {
        ReturnsItemContent(displayedPackages, uiStateHolder, viewModel)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(text = "Rechercher (suivi ou client)") },
                leadingIcon = { Icon(imageVector = FeatherIcons.Search, contentDescription = null) },
                singleLine = true
            )
            // While a refresh runs, the spinner takes the place of the refresh button, so a second
            // refresh cannot be started from here.
            if (uiState.isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = viewModel::onRefresh) {
                    Icon(imageVector = FeatherIcons.RefreshCw, contentDescription = "Actualiser")
                }
            }
        }

        // Disabled only while a deletion runs. The count is the size of uiState.selectedPackageIds
        // and is not limited to the rows the current search shows.
        Button(
            onClick = viewModel::requestDeleteConfirmation,
            enabled = !uiState.isDeleting,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(text = "Supprimer (${uiState.selectedPackageIds.size})")
        }

        if (uiState.isDeleting) {
            Text(
                text = "Suppression en cours...",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // Any error string in the state is shown in the error colour above the list, for as long
        // as the state holds it.
        uiState.error?.let { error ->
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        Box(modifier = Modifier.weight(1f)) {
            when {
                // The full-area spinner shows only when loading with no packages yet. A reload
                // over existing packages keeps the list visible. A search with no matches falls
                // through to the empty message instead of the spinner.
                uiState.isLoading && uiState.packages.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                displayedPackages.isEmpty() -> {
                    Text(
                        text = "Aucun colis à afficher.",
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        // The bottom padding keeps the last rows clear of the floating dock.
                        contentPadding = PaddingValues(bottom = 140.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are built by index into displayedPackages. The key lambda reads
                        // each package's id, and every row gets the content type "package".
                        items(
                            displayedPackages.size,
                            key = ReturnsItemKeyFunction({ it.id }, displayedPackages),
                            contentType = ReturnsItemContentTypeFunction({ "package" }, displayedPackages)
                        ) { index ->
                            itemContent(this, index)
                        }
                    }
                }
            }
        }
    }

    // The dialog shows only while showConfirmDialog is set. Tapping outside and the Annuler button
    // both call dismissConfirmDialog; only Confirmer calls confirmDelete.
    if (uiState.showConfirmDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissConfirmDialog,
            title = { Text(text = "Confirmer la suppression") },
            text = {
                Text(text = "Supprimer ${uiState.selectedPackageIds.size} colis sélectionné(s) ? Cette action est définitive.")
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmDelete) { Text(text = "Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissConfirmDialog) { Text(text = "Annuler") }
            }
        )
    }
}
