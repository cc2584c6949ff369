/*
 * Turns the observed login session into a single UI state for the app shell. The session flow is
 * deduplicated by access token. On a login it fetches profile, subscription and today's note in
 * parallel, and on a logout it clears the cached data; results go into private state flows.
 * uiState combines the session with those flows and derives the suspension, no-plan and
 * expired-plan flags. Those flags only turn on once _isResolved is true.
 */
package com.elmerio.app.presentation.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.model.UserSession
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.ProfileRepository
import com.elmerio.app.domain.usecase.ObserveSessionUseCase
import com.elmerio.app.domain.usecase.SignOutUseCase
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel @Inject constructor(
    observeSessionUseCase: ObserveSessionUseCase,
    private val signOutUseCase: SignOutUseCase,
    private val profileRepository: ProfileRepository,
    private val dailyNoteRepository: DailyNoteRepository
) : ViewModel() {

    private val _isCheckingProfile = MutableStateFlow(false)
    private val _profileData = MutableStateFlow<ProfileData?>(null)
    private val _subscriptionData = MutableStateFlow<SubscriptionResponse?>(null)
    /**
     * Set true after each session emission is handled and set false at the start of logout; while
     * false, the no-plan and expired flags stay false.
     */
    private val _isResolved = MutableStateFlow(false)

    // Only reacts when the access token changes; loads profile, subscription and today's note once per login.
    private val _sessionFlow: Flow<UserSession?> = observeSessionUseCase()
        .distinctUntilChanged { old, new ->
            old?.accessToken == new?.accessToken
        }
        .onEach { session ->
            if (session?.accessToken == null) {
                _profileData.value = null
                _subscriptionData.value = null
                _isCheckingProfile.value = false
            } else {
                // When both values are already cached, nothing is refetched and today's note is
                // not reloaded, even if a new token arrives.
                if (_profileData.value == null || _subscriptionData.value == null) {
                    _isCheckingProfile.value = true
                    // coroutineScope waits for all three calls before the checking flag is
                    // cleared; a failed result leaves the previous value in place.
                    coroutineScope {
                        val profileDeferred = async { profileRepository.getProfile(session.accessToken) }
                        val subscriptionDeferred = async { profileRepository.getSubscription(session.accessToken) }
                        val dailyNoteDeferred = async { dailyNoteRepository.loadTodayNote(session.accessToken, session.email) }

                        profileDeferred.await().onSuccess { _profileData.value = it }
                        subscriptionDeferred.await().onSuccess { _subscriptionData.value = it }
                        dailyNoteDeferred.await()
                    }
                    _isCheckingProfile.value = false
                }
            }
            _isResolved.value = true
        }

    val uiState: StateFlow<AppUiState> = combine(
        _sessionFlow,
        _profileData,
        _subscriptionData,
        _isCheckingProfile,
        _isResolved
    ) { session, profile, subData, checking, resolved ->

        val neverPaid = subData?.subscription?.currentPeriodStart == null
        // If neverPaid is false, subData and its subscription are non-null, so the smart cast
        // holds. For example, a start date with status "expired" gives isPlanExpired true once
        // resolved and signed in.
        val subExpiredLogin = !neverPaid && subData.subscription.status == "expired"

        // isSuspended needs a loaded profile with active explicitly false; a null profile gives
        // false.
        AppUiState(
            session = session,
            profile = profile,
            subscription = subData,
            isResolved = resolved,
            isSuspended = profile?.active == false,
            isCheckingProfile = checking,
            isPlanExpired = resolved && session != null && subExpiredLogin,
            isNoPlan = resolved && session != null && neverPaid
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = AppUiState()
    )

    fun logout() {
        viewModelScope.launch {
            // Clearing this first keeps the plan flags off while sign-out is running.
            _isResolved.value = false
            signOutUseCase()
            _profileData.value = null
            _subscriptionData.value = null
        }
    }
}
