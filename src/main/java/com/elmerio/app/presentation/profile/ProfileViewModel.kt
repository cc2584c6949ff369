package com.elmerio.app.presentation.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.domain.repository.ProfileRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    // On garde une référence au job pour pouvoir l'annuler
    private var profileJob: Job? = null

    fun loadProfile(accessToken: String?) {
        // Optimisation : si on a déjà le profil et que le token n'a pas changé, on ne relance pas
        if (accessToken.isNullOrBlank()) return
        // Skip only when both parts are already loaded for this token; if either one failed, both
        // are fetched again.
        if (_uiState.value.lastToken == accessToken && _uiState.value.profile != null && _uiState.value.subscription != null) {
            return
        }

        profileJob?.cancel() // Annule l'appel précédent s'il était encore en cours

        // lastToken is recorded before the calls run, so it changes even if both requests fail.
        _uiState.update { it.copy(isLoading = true, error = null, lastToken = accessToken) }

        // The calls run one after the other: the subscription request starts only after the
        // profile call returns.
        profileJob = viewModelScope.launch {
            // On récupère le profil principal
            val profileResult = profileRepository.getProfile(accessToken)

            // On récupère ensuite l'abonnement
            val subscriptionResult = profileRepository.getSubscription(accessToken)

            // Each result is applied on its own, so a failure keeps the other result and any
            // earlier value.
            profileResult.onSuccess { data ->
                Log.d("ProfileVM", "Données professionnelles chargées avec succès")
                _uiState.update { it.copy(profile = data) } // On met à jour même si l'autre échoue
            }.onFailure { e ->
                Log.e("ProfileVM", "Erreur API Profil", e)
                _uiState.update { it.copy(error = e.message) }
            }

            subscriptionResult.onSuccess { response ->
                Log.d("ProfileVM", "Données abonnement chargées avec succès")
                _uiState.update { it.copy(subscription = response) }
            }.onFailure { e ->
                Log.e("ProfileVM", "Erreur API Subscription", e)
                _uiState.update { it.copy(error = e.message) }
            }

            // On termine le chargement à la toute fin
            _uiState.update { it.copy(isLoading = false) }
        }
    }
}
