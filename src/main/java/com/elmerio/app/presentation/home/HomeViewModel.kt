/*
 * Builds the home dashboard state for one user by combining archived parcel scans with today's
 * note snapshot, then filtering, grouping and scoring them. loadDashboard has to run first: it
 * records the user, cancels any earlier observation and starts a combined flow whose transform
 * runs on Dispatchers.Default and whose results are written into _uiState. Scans are split into
 * lots wherever the gap between consecutive ids exceeds two minutes. Each lot gets a duration and
 * a pace, and the lots then feed a radar, milestones and an insight message. refreshDailyNote
 * reuses the stored user, so it only acts after a load with an email.
 */
package com.elmerio.app.presentation.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Star
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val dailyNoteRepository: DailyNoteRepository,
    private val parcelArchiveRepository: ParcelArchiveRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Formats each lot's start time as hour and minute, treating a scan id as epoch milliseconds.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)
    /**
     * Identifies the active observation; a repeated load with the same email keeps the running job
     * and only reloads the note.
     */
    private var currentUserEmail: String? = null
    private var observationJob: Job? = null

    fun loadDashboard(accessToken: String?, userEmail: String?) {
        // A null email leaves the state untouched, even when a token is present.
        val user = userEmail ?: return
        if (user != currentUserEmail) {
            currentUserEmail = user
            _uiState.update { it.copy(isLoading = true) }
            // Cancelling before restarting stops the previous user's flow from writing into the
            // shared state.
            observationJob?.cancel()
            startObserving(user)
        }
        
        // The note is fetched on every call that has a token, whether or not the user changed;
        // updateInsight then reads the todayStats already held in the state.
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                dailyNoteRepository.loadTodayNote(accessToken, user)
                updateInsight()
            }
        }
    }

    fun refreshDailyNote(accessToken: String?) {
        // Does nothing unless loadDashboard has already stored an email.
        val user = currentUserEmail ?: return
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true) }
                // Unlike loadDashboard, this passes true as the third argument and clears
                // isLoading itself once the call returns.
                dailyNoteRepository.loadTodayNote(accessToken, user, true)
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    private fun getTodayDateString(): String {
        // Uses the default time zone, so today follows local midnight; the result is compared as
        // text with scan.scanDate.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }

    private fun startObserving(userEmail: String) {
        observationJob = combine(
            parcelArchiveRepository.observeAll(userEmail),
            dailyNoteRepository.observeTodayNote(userEmail)
        ) { scans, snapshot ->
            val selectedLetter = snapshot.note.trim().uppercase()
            // Recomputed on every emission, so an observation that stays open past midnight moves
            // to the new date.
            val todayDate = getTodayDateString()

            // Validation croisée : on ne garde que les colis scannés aujourd'hui 
            // ET rattachés à la lettre actuellement sélectionnée par l'utilisateur.
            val filteredScans = scans.filter { scan ->
                if (!scan.isSubmitted) return@filter true // On garde toujours les scans non soumis
                // Submitted scans must match today's date and the note letter, ignoring case; a
                // note of " b " selects B.
                scan.scanDate == todayDate && scan.dayLetter.equals(selectedLetter, ignoreCase = true)
            }.sortedBy { it.id }
            
            // Calcul du total du jour
            val totalDayScans = maxOf(
                filteredScans.maxOfOrNull { it.dayIndex } ?: 0,
                snapshot.todayPackagesCount
            )

            // Regroupement logique dynamique
            val lots = groupScansIntoLots(filteredScans)

            // Calcul du radar et des stats
            val stats = calculateTodayStats(
                lots = lots,
                sessionScans = filteredScans,
                totalCount = totalDayScans,
                submittedCount = maxOf(
                    filteredScans.count {
                        // Counts submitted matching scans, but a larger todayPackagesCount wins: 3
                        // matches and a count of 7 give 7.
                        it.isSubmitted && it.scanDate == todayDate &&
                            it.dayLetter.equals(selectedLetter, ignoreCase = true)
                    },
                    snapshot.todayPackagesCount
                )
            )

            // Packs the snapshot, scans, lots and stats so the collector after flowOn can
            // destructure them.
            Triple(snapshot, filteredScans, Pair(lots, stats))
        }
            .flowOn(Dispatchers.Default)
            .onEach { (snapshot, sessionScans, lotsAndStats) ->
                val (lots, stats) = lotsAndStats
                // Scans and lots are reversed here only for display; grouping needs them in
                // ascending id order.
                _uiState.update {
                    it.copy(
                        dailyNote = snapshot,
                        recentScans = sessionScans.sortedByDescending { scan -> scan.id },
                        todayLots = lots.reversed(), // Plus récent en haut
                        todayStats = stats,
                        isLoading = false
                    )
                }
                // Uses the stats just computed instead of reading them back from the state.
                updateInsight(stats)
            }
            .launchIn(viewModelScope)
    }

    /**
     * Regroupe les scans par "sessions" temporelles.
     * Une pause de plus de 2 minutes marque la fin d'un lot.
     */
    private fun groupScansIntoLots(scans: List<ParcelScanRecord>): List<ParcelLot> {
        if (scans.isEmpty()) return emptyList()

        val lots = mutableListOf<ParcelLot>()
        var currentLotScans = mutableListOf<ParcelScanRecord>()
        // Ids serve as millisecond timestamps, and the first scan opens the first lot.
        var lastTimestamp = scans[0].id

        scans.forEach { scan ->
            val timeDiff = scan.id - lastTimestamp

            // Si pause > 2 min, on ferme le lot précédent
            if (timeDiff > 120_000 && currentLotScans.isNotEmpty()) {
                // Lot ids are 1-based in creation order: ids 0, 60000 and 200000 give lots [0,
                // 60000] and [200000], because the second gap is 140000 ms.
                lots.add(finalizeLot(lots.size + 1, currentLotScans))
                currentLotScans = mutableListOf()
            }

            currentLotScans.add(scan)
            lastTimestamp = scan.id
        }

        // Closes the last open lot, which the loop itself never finalises.
        if (currentLotScans.isNotEmpty()) {
            lots.add(finalizeLot(lots.size + 1, currentLotScans))
        }

        return lots
    }

    private fun finalizeLot(id: Int, scans: List<ParcelScanRecord>): ParcelLot {
        // Integer division truncates, so scans at 0 and 95500 ms give 95 s, while a single scan
        // gives 0.
        val durationSeconds = if (scans.size > 1) (scans.last().id - scans[0].id) / 1000 else 0L
        // With 95 s and 3 scans, the padded duration is 105 and the average is 35 s per scan.
        return ParcelLot(
            id = id,
            startTime = timeFormat.format(Date(scans[0].id)),
            durationSeconds = durationSeconds + 10, // base de 10 s par lot
            scans = scans,
            avgSpeedSeconds = (durationSeconds + 10) / scans.size
        )
    }

    private fun calculateTodayStats(lots: List<ParcelLot>, sessionScans: List<ParcelScanRecord>, totalCount: Int, submittedCount: Int): TodayStats {
        // With no scans and no note count, default stats are returned.
        if (totalCount == 0 && sessionScans.isEmpty()) return TodayStats()
        val totalDuration = lots.sumOf { it.durationSeconds }
        // Averages the padded lot durations over all filtered scans, truncating.
        val avg = if (sessionScans.isNotEmpty()) totalDuration / sessionScans.size else 0L

        // Each axis is clamped to 0.1..1. A count of 25 gives volume 0.5, and avg 20 gives
        // speed 0.5.
        val radar = PerformanceRadar(
            volume = (totalCount / 50f).coerceIn(0.1f, 1.0f),
            speed = if (avg > 0) (1f - (avg / 40f)).coerceIn(0.1f, 1.0f) else 0.1f,
            regularity = (lots.size / 5f).coerceIn(0.1f, 1.0f),
            earlyBird = 0.5f,
            intensity = if (lots.isNotEmpty()) (sessionScans.size.toFloat() / lots.size / 15f).coerceIn(0.1f, 1.0f) else 0.1f
        )

        // The star badge needs at least 10 items, and the bolt badge needs an average of 1 to 14
        // s; an average of 0 never earns the bolt.
        val milestones = mutableListOf<Milestone>()
        if (totalCount >= 10) milestones.add(Milestone("Cap des 10", Icons.Outlined.Star, 0xFFFFD700))
        if (avg in 1..14) milestones.add(Milestone("Vitesse Élite", Icons.Outlined.Bolt, 0xFF00E676))

        return TodayStats(totalCount, submittedCount, totalDuration, avg, lots.size, 0, radar, milestones)
    }

    private fun updateInsight(stats: TodayStats? = null) {
        // Called without arguments, this falls back to the stats already held in the state.
        val currentStats = stats ?: _uiState.value.todayStats
        val avg = currentStats.averageSecondsPerParcel
        val insight = when {
            // A count of 0 takes priority; a positive count with an average of 0 shows the pending
            // message.
            currentStats.count == 0 -> "Prêt pour votre premier scan ?"
            avg > 0 -> "Performance : $avg secondes par colis"
            else -> "Calcul de votre cadence en cours..."
        }
        _uiState.update { it.copy(insightMessage = insight) }
    }
}
